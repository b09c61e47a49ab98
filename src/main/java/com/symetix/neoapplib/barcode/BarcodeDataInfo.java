package com.symetix.neoapplib.barcode;

/**
 * Person details taken from barcode data. Fields hold "-" when the data could not be read and ""
 * for absent keys.
 */
public class BarcodeDataInfo {
	/** name. */
	String mName;
	/** surname. */
	String mSurname;
	/** birthdate. */
	String mBirthdate;
	/** fullname. */
	String mFIOName;
	/** company. */
	String mCompany;
	/** position. */
	String mPosition;
	/** phone. */
	String mPhone;
	/** e-mail. */
	String mEmail;
	/** address. */
	String mAddress;

	/**
	 * Leaves every field null.
	 */
	public BarcodeDataInfo() {
	}

	/**
	 * Birthdate is the last argument, and the address argument receives the city from
	 * Barcode.getDataInfo.
	 */
	public BarcodeDataInfo(final String pName, final String pSurname,
			final String pFIOName, final String pCompany,
			final String pPosition, final String pPhone, final String pEmail,
			final String pAddress, final String pBirthdate) {
		mName = pName;
		mSurname = pSurname;
		mBirthdate = pBirthdate;
		mFIOName = pFIOName;
		mCompany = pCompany;
		mPosition = pPosition;
		mPhone = pPhone;
		mEmail = pEmail;
		mAddress = pAddress;
	}

	/**
	 * @return the full name
	 */
	public String getFullName() {
		// Surname, name and patronymic joined by spaces.
		return mFIOName;
	}

	/**
	 * @return the company
	 */
	public String getCompany() {
		return mCompany;
	}

	/**
	 * @return the position
	 */
	public String getPosition() {
		return mPosition;
	}

	/**
	 * @return the phone
	 */
	public String getPhone() {
		return mPhone;
	}

	/**
	 * @return the e-mail
	 */
	public String getEmail() {
		return mEmail;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return mAddress;
	}

	/**
	 * @return the mSurname
	 */
	public String getSurname() {
		return mSurname;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mBirthdate
	 */
	public String getBirthDate() {
		return mBirthdate;
	}
}
