package com.milator.cdaily.business;

import com.MilaTor.io.CommentRemovingReader;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaAccountPostTypes
	{
	public static class PostType
		{
		public static class PostField extends JSONObject
			{
			private JSONObject json=null;
			private PostField(JSONObject o)
				{
				json=o;
				}
			public String getName(){return json.getString("field_name");} // Name of the field
			public String getCaption(){return json.getString("caption");} // Prompt for the fiels
			public String getDataType(){return json.getString("datatype");} // keyword for validating
			public String getInputType(){return json.optString("inputtype", "text");} // keyword for validating
			public int maxLength(){return json.optInt("maxlength",Integer.MAX_VALUE);} // quantity 	in chars
			public boolean isRequired(){return json.optBoolean("required",false);} // is required?
			public String getMetaName(){return json.optString("meta_name",null);} // Meta name
			public boolean isMetaOnly(){return json.optBoolean("meta_only",false);}// metanly?
			public String toString(){return this.json==null?"null":json.toString();}
			public String toString(int indent){return this.json==null?"null":json.toString(indent);}
			public boolean has(String s){return this.json==null?false:json.has(s);}

			public String getProperty(String param, String...optDefaultValue)
				{
				String defaultValue=optDefaultValue.length>0?optDefaultValue[0]:null;
				return this.json==null?defaultValue:this.json.optString(param,defaultValue);
				}
			}

		private JSONObject json=null;
		private PostType(JSONObject o)
			{
			json=o;
			}
		public int getID(){return json.getInt("id");}	// Unique identifier for the type within the list of types -- unique within a social media type.
		public String getName(){return json.getString("name");} // Name of the post type
		public String getPath(){return json.getString("path");} // This is the path to the image used to represent this to the user.
		public boolean supportsEdit(MediaAccountPost post)
			{
			boolean bEdit=json.optBoolean("supports_edit",false); // does this type support the idea of editting a post - ie like a facebook post (that takes a long time to post so you can edit it in near realtime) as opposed to one that doesn't give you the opportunity.
			if (post!=null && post.post_metadata!=null) // if the post is not null and it has metadata
				{
				JSONObject meta=new JSONObject(post.post_metadata); // then it was posted so look to see if it was published.
				bEdit=bEdit&&!meta.optBoolean("published", false); // a published post cannot be edited.
				}
			return bEdit;
			}
		public boolean supportsDelete(MediaAccountPost post)
			{
			return json.optBoolean("supports_delete",false); // does this type of post support delete
			}
		public boolean supportsStatus(){return json.optBoolean("supports_status",false);} // does the system need to check the status before considering a post complete.
		public boolean supportsScheduledPublish(){return json.optBoolean("supports_scheduled_publish",false);} // does this type support scheduled publishing
		public JSONObject getData(){return new JSONObject(json.toString());}
		public PostField[] getFields()
			{
			JSONArray flds=json.getJSONArray("fields");
			PostField[] rval=new PostField[flds.length()];
			for (int i=0;i<flds.length();i++)
				rval[i]=new PostField(flds.getJSONObject(i));
			return rval;

			}

		@Override
		public String toString()
			{
			return getName();
			}
		}

	public static MediaAccountPostTypes getSocialMediaPostTypesData(int iSocialMediaAccountType)
		{
		InputStream in=null;
		CommentRemovingReader isr=null;
		MediaAccountPostTypes store=null;
		try
			{
			switch (iSocialMediaAccountType)
				{
				case MediaAccountType.ACCOUNT_FACEBOOK_PAGE:
				case MediaAccountType.ACCOUNT_FACEBOOK_USER:
					in=MediaAccountPostTypes.class.getResourceAsStream("/resources/facebook_posttypes.json");
					break;
				case MediaAccountType.ACCOUNT_TWITTER:
					in=MediaAccountPostTypes.class.getResourceAsStream("/resources/twitter_posttypes.json");
					break;
				default:
					throw new IllegalArgumentException("Unknown value: "+iSocialMediaAccountType+" for getSocialMediaPostTypesData()");

				}
			if (in==null)
				WebApp.log("Error opening resource stream for Social Media Account Type: "+iSocialMediaAccountType);
			else
				{
				isr=new CommentRemovingReader(in);
				store=new MediaAccountPostTypes(new JSONObject(isr.readAll()));
				}
			}
		catch (IOException e)
			{
			System.out.println("IOException in MediaAccountPostTYpes.getSocialMediaPostTypesData() - "+e.toString());
			}
		finally
			{
			if (isr!=null)
				try{isr.close();} catch (IOException e) {}

			if (in!=null)
				try{in.close();} catch (IOException e) {}
			}
		return store;
		}

	private JSONObject json=null;
	private MediaAccountPostTypes(JSONObject o)
		{
		json=o;
		}
	public int getID(){return json.getInt("id");}
	public String getName(){return json.getString("name");}
	public JSONObject getJSON() {return json;}

	public PostType[] getPostTypes()
		{
		JSONArray typesCols=json.getJSONArray("post_types");

		PostType[] rval=new PostType[typesCols.length()];

		for (int i=0;i<typesCols.length();i++)
			{
			rval[i]=new PostType(typesCols.getJSONObject(i));
			}
		return rval;
		}

	public PostType getPostType(int id)
		{
		PostType[] types=getPostTypes();
		for (PostType pt:types)
			{
			if (id==pt.getID())
				return pt;
			}
		return null; // NOT FOUND
		}
	}
