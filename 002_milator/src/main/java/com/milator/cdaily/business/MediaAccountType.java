/*
 * Fixed catalogue of account types, built once in a static block and looked up by id through
 * getType.
 */
package com.milator.cdaily.business;

import com.MilaTor.numeric.IntegerKeyObject;

import java.util.ArrayList;
import java.util.List;

public class MediaAccountType implements IntegerKeyObject
	{
	public static final int ACCOUNT_FACEBOOK_USER = 1;
	public static final int ACCOUNT_FACEBOOK_PAGE = 2;
	public static final int ACCOUNT_TWITTER = 3;
	/**
	 * Has no entry in items, so getType(4) throws.
	 */
	public static final int ACCOUNT_TICKETING = 4;

	/**
	 * getItems returns this list itself, so a caller's changes affect every later lookup.
	 */
	private static List<MediaAccountType> items=new ArrayList<>(4);

	public final int accounttype_id;
	public final String type_name;

	public MediaAccountType(int id,String sName)
		{
		accounttype_id=id;
		type_name=sName;
		}

	public int getKey()
		{
		return accounttype_id;
		}

	@Override
	public String toString()
		{
		return type_name;
		}

	static
		{
		items.add(new MediaAccountType(ACCOUNT_FACEBOOK_USER,"FacebookAccount"));
		items.add(new MediaAccountType(ACCOUNT_FACEBOOK_PAGE,"FacebookPage"));
		items.add(new MediaAccountType(ACCOUNT_TWITTER,"Twitter"));
		}

	public static List<MediaAccountType> getItems()
		{
		return items;
		}

	/**
	 * Does a linear scan and throws IllegalStateException for an unknown id instead of returning
	 * null.
	 */
	public static MediaAccountType getType(int id)
		{
		List<MediaAccountType> items=getItems();
		for (MediaAccountType mat:items)
			{
			if (mat.accounttype_id==id)
				return mat;
			}
		throw new IllegalStateException("Unknown account type in MediaAccountType.getType() Parameter accounttype_id="+id);
		}
	}
