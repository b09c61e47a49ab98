package com.symetix.neoapplib.barcode;

import java.io.Serializable;

/**
 * One comment on a barcode. Its fields are set only in the constructor, and there are no setters.
 */
public class Comment implements Serializable {

	/** Comment. */
	String mComment;

	/** Commentator. */
	String mCommentator;

	/** Whether the comment is the owner's. */
	boolean mIsOwner;

	/**
	 * Constructor of the Comment class.
	 * @param pCommentator commentator.
	 * @param pComment comment.
	 * @param pIsOwner whether the comment is the owner's.
	 */
	public Comment(final String pCommentator, final String pComment,
			final boolean pIsOwner) {
		// Barcode.getComments passes an empty commentator and true for the owner flag.
		mCommentator = pCommentator;
		mComment = pComment;
		mIsOwner = pIsOwner;
	}

	/**
	 * @return commentator
	 */
	public String getCommentator() {
		return mCommentator;
	}

	/**
	 * @return comment
	 */
	public String getComment() {
		return mComment;
	}

	/**
	 * @return whether the comment is the owner's
	 */
	public boolean getIsOwner() {
		return mIsOwner;
	}
}
