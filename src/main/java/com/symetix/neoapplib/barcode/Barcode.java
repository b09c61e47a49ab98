/*
 * Holds one scanned barcode record, with zone, id, sync flag, code text, time, a JSON data string
 * and a comment, and can be serialized. getDataInfo parses the JSON data into a BarcodeDataInfo:
 * name parts and birthdate, an email, a company with its position, and a city and phone from its
 * address, plus a contact phone. Missing keys leave a field empty. Blank data or any JSONException
 * yields an info whose nine fields are all "-".
 */
package com.symetix.neoapplib.barcode;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Barcode implements Serializable {

	/** Zone. */
	long mZone;
	/** Id. */
	int mId;
	/** Sync flag. */
	int mSynched;
	/** Barcode. */
	String mBarcode;
	/** Time. */
	Long mTime;
	/** Data as JSON. */
	String mData;
	/** Comment. */
	String mComment;

	/**
	 * Constructor of the Barcode class.
	 * 
	 * @param zone
	 *            zone of the barcode
	 * @param pTime
	 *            time
	 * @param pData
	 *            barcode
	 */
	public Barcode(final long zone, final Long pTime, final String pData) {
		// Id and sync flag stay 0 and mData stays null, so getDataInfo returns the all-dash result
		// until setData is called; the comment starts empty rather than null.
		mZone = zone;
		mTime = pTime;
		mBarcode = pData;
		mComment = "";
	}

	/**
	 * Constructor of the Barcode class.
	 */
	public Barcode(final int pId, final int pSynched, final String pBarcode,
			final long zone, final Long time, final String pData,
			final String pComment) {
		mId = pId;
		mSynched = pSynched;
		mBarcode = pBarcode;
		mZone = zone;
		mTime = time;
		mData = pData;
		mComment = pComment;
	}

	/**
	 * @return id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return sync flag
	 */
	public int getSynched() {
		return mSynched;
	}

	public void setSynched(final int pSynched) {
		mSynched = pSynched;
	}

	/**
	 * @return barcode
	 */
	public String getBarcode() {
		return mBarcode;
	}

	public void setBarcode(final String pBarcode) {
		mBarcode = pBarcode;
	}

	/**
	 * @return zone
	 */
	public long getZone() {
		return mZone;
	}

	public void setZone(final long pZone) {
		mZone = pZone;
	}

	/**
	 * @return time
	 */
	public Long getTime() {
		return mTime;
	}

	public void setTime(final Long pTime) {
		mTime = pTime;
	}

	/**
	 * @return mData
	 */
	public String getData() {
		return mData;
	}

	public void setData(final String pData) {
		mData = pData;
	}

	/**
	 * @return mComment
	 */
	public String getComment() {
		return mComment;
	}

	public void setComment(final String pComment) {
		mComment = pComment;
	}

	/**
	 * @return some comments about the current barcode.
	 */
	public ArrayList<Comment> getComments() {
		// Both branches add the same entry, an owner comment with an empty commentator holding
		// mComment, so the list always has exactly one element whatever the sync flag.
		ArrayList<Comment> comments = new ArrayList<>();
		
		if (mSynched == 1) {
			comments.add(new Comment("", mComment, true));
		} else {
			comments.add(new Comment("", mComment, true));
		}

		return comments;
	}

	/**
	 * @return get information about person.
	 */
	public BarcodeDataInfo getDataInfo() {
		try {
			Log.d("MY", "GET BARCODE DATA INFO");
			// Whitespace-only data counts as empty and takes the all-dash branch.
			if (mData != null && mData.trim().length() > 0) {
				Log.d("MY", "" + mData);

				String name = "";
				String surname = "";
				String patronymic = "";
				String fullname = "";
				String birthdate = "";
				String city = "";
				String phone = "";
				String email = "";
				String company = "";
				String position = "";

				// Malformed text makes this constructor throw JSONException, which the catch below
				// turns into the all-dash result.
				JSONObject person = new JSONObject(mData);

				// Personal
				if (person.has("surname")) {
					surname = person.getString("surname");
				}
				if (person.has("name")) {
					name = person.getString("name");
				}
				if (person.has("patronymic")) {
					patronymic = person.getString("patronymic");
				}
				if (person.has("birthdate")) {
					birthdate = person.getString("birthdate");
				}

				// Surname "Ivanov", name "Petr" and patronymic "S." give "Ivanov Petr S."; a name
				// without a surname gives an empty full name, and the patronymic is then dropped
				// as well.
				if (surname.trim().length() > 0 && name.trim().length() > 0) {
					fullname = surname + " " + name;
				} else {
					fullname = surname;
				}
				if (fullname.trim().length() > 0
						&& patronymic.trim().length() > 0) {
					fullname = fullname + " " + patronymic;
				}

				// Emails
				if (person.has("emails")) {
					JSONArray emails = person.getJSONArray("emails");

					for (int i = 0; i < emails.length(); i++) {
						JSONObject emailObj = emails.getJSONObject(i);

						boolean oprimary = false;
						if (emailObj.has("jvrel_prop")) {
							JSONObject prop = emailObj
									.getJSONObject("jvrel_prop");

							if (prop.has("primary")) {
								boolean primary = prop.getBoolean("primary");
								oprimary = primary;
							}
						}

						// The taken entry is the only one, or else the first whose
						// jvrel_prop.primary is true. With several entries and none primary, email
						// stays empty. The loop stops there even if that entry has no email key.
						if (emails.length() == 1 || oprimary == true) {
							if (emailObj.has("email")) {
								email = emailObj.getString("email");
							}
							break;
						}
					}
				}

				// Companies
				if (person.has("companies")) {
					JSONArray companies = person.getJSONArray("companies");

					for (int i = 0; i < companies.length(); i++) {
						JSONObject companyObj = companies.getJSONObject(i);

						boolean oprimary = false;
						if (companyObj.has("jvrel_prop")) {
							JSONObject prop = companyObj
									.getJSONObject("jvrel_prop");

							if (prop.has("primary")) {
								boolean primary = prop.getBoolean("primary");
								oprimary = primary;
							}
						}

						// Companies are chosen the same way as emails; the break further down
						// means only the first qualifying company is read.
						if (companies.length() == 1 || oprimary == true) {
							if (companyObj.has("name")) {
								JSONObject names = companyObj
										.getJSONObject("name");

								JSONObject elemRu = null;
								// The Russian name is preferred and English is the fallback; each
								// holds its text under "str".
								if (names.has("ru")) {
									elemRu = names.getJSONObject("ru");
								} else if (names.has("en")) {
									elemRu = names.getJSONObject("en");
								}

								if (elemRu != null) {
									company = elemRu.getString("str");
								}
							}

							if (companyObj.has("position")) {
								JSONObject pos = companyObj
										.getJSONObject("position");

								if (pos.has("other")) {
									position = pos.getString("other");
								}
							}

							if (companyObj.has("websites")) {
								JSONArray websites = companyObj
										.getJSONArray("websites");

								for (int j = 0; j < websites.length(); j++) {

								}
							}

							if (companyObj.has("addresses")) {
								JSONArray addresses = companyObj
										.getJSONArray("addresses");

								for (int j = 0; j < addresses.length(); j++) {
									JSONObject addrObj = addresses
											.getJSONObject(j);

									boolean oaprimary = false;
									if (addrObj.has("jvrel_prop")) {
										JSONObject prop = addrObj
												.getJSONObject("jvrel_prop");

										if (prop.has("primary")) {
											boolean primary = prop
													.getBoolean("primary");
											oaprimary = primary;
										}
									}

									// There is no break in this loop, so with several primary
									// addresses each later one overwrites the email, phone and
									// city read from earlier ones.
									if (addresses.length() == 1
											|| oaprimary == true) {

										if (addrObj.has("emails")) {
											JSONArray emls = addrObj
													.getJSONArray("emails");

											for (int k = 0; k < emls.length(); k++) {
												JSONObject emlObj = emls
														.getJSONObject(k);

												if (emlObj
														.has("jvrel_prop")) {
													JSONObject jvprop = emlObj
															.getJSONObject("jvrel_prop");

													if (jvprop
															.has("primary")) {
														boolean oeprimary = jvprop
																.getBoolean("primary");
													}
												}

												// An address email is taken only when the address
												// lists exactly one, and it replaces any email found
												// in the person's own list above.
												if (emls.length() == 1) {
													if (emlObj.has("email")) {
														email = emlObj
																.getString("email");
													}
													break;
												}
											}
										}

										if (addrObj.has("phones_faxes")) {
											JSONArray phs = addrObj
													.getJSONArray("phones_faxes");

											for (int k = 0; k < phs.length(); k++) {
												JSONObject emlObj = phs
														.getJSONObject(k);

												if (emlObj
														.has("jvrel_prop")) {
													JSONObject jvprop = emlObj
															.getJSONObject("jvrel_prop");

													if (jvprop
															.has("primary")) {
														boolean oeprimary = jvprop
																.getBoolean("primary");
													}
												}

												// As with emails, an address phone is taken only
												// when exactly one is listed.
												if (phs.length() == 1) {
													if (emlObj
															.has("str_number")) {
														phone = emlObj
																.getString("str_number");
													}
													break;
												}
											}
										}

										if (addrObj.has("city")) {
											JSONObject city_obj = addrObj
													.getJSONObject("city");

											// City names follow the company-name rule, Russian
											// first, then English, reading "str".
											if (city_obj.has("ru")) {
												city = city_obj
														.getJSONObject("ru")
														.getString("str");
											} else if (city_obj.has("en")) {
												city = city_obj
														.getJSONObject("en")
														.getString("str");
											}
										}

									}
								}
							}

							// Only the first qualifying company is read; any later ones are
							// ignored.
							break;
						}
					}
				}

				// Phones
				if (person.has("contact_phones")) {
					JSONArray phs = person.getJSONArray("contact_phones");

					for (int k = 0; k < phs.length(); k++) {
						JSONObject emlObj = phs.getJSONObject(k);

						if (emlObj.has("jvrel_prop")) {
							JSONObject jvprop = emlObj
									.getJSONObject("jvrel_prop");

							if (jvprop.has("primary")) {
								boolean oeprimary = jvprop
										.getBoolean("primary");
							}
						}

						// This block runs last, so a single person-level contact phone replaces
						// any phone taken from the company address; with several contact phones
						// none is taken.
						if (phs.length() == 1) {
							if (emlObj.has("str_number")) {
								phone = emlObj.getString("str_number");
							}

							break;
						}
					}
				}

				// the city of the company address is given as the address
				return new BarcodeDataInfo(name, surname, fullname, company,
						position, phone, email, city, birthdate);
			} else {
				// Same all-dash placeholder as the catch, used for null or blank data.
				return new BarcodeDataInfo("-", "-", "-", "-", "-", "-", "-",
						"-", "-");
			}
		} catch (JSONException e) {
			// Any JSONException, such as a key holding a value of another type, drops the fields
			// already parsed and returns all dashes.
			e.printStackTrace();

			return new BarcodeDataInfo("-", "-", "-", "-", "-", "-", "-", "-",
					"-");
		}
	}
}
