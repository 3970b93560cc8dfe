package com.MilaTor.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 *	A Resource Cache
 */
public class ResourceCache {
	private final static boolean DEBUG = false;

	private class CacheElement {
		private String resName;
		private File file = null;
		public long lastHit = Long.MIN_VALUE;
		public long lastRead = Long.MIN_VALUE;
		private String stringCache = null;
		private byte[] byteCache = null;

		/**
		 *	Create a resource
		 *	@param context The ServletContext
		 *	@param res Resource name
		 *	@param binary True if the resource is binary (eg image)
		 */
		public CacheElement(ServletContext context,String res,boolean binary) {
			if(res.charAt(0) != '/') {
				throw new IllegalArgumentException("Invalid Resource Name ("+res+"). Resource Name must start with /.");
			}
			// The file is used to check for modification date
			String realPath = context.getRealPath(res);
			if(realPath != null) {
				file = new File(realPath);
			}
			try {
				if(binary) {
					readBinaryResource(context,res);
				} else {
					readStringResource(context,res);
				}
			} catch(IOException ie) {
				context.log("Reading "+res,ie);
			}
		}

		/**
		 *	Check if the file was modified
		 */
		public boolean isFileModified() {
			boolean modified = false;
			if(file != null) {
				File absFile = file.getAbsoluteFile();
				if(file.exists()) {
					modified = absFile.lastModified() > lastRead;
				} else {
					modified = true;
				}
			}
			return modified;
		}

		/**
		 *	Get the value of the element as a string
		 */
		public String getStringValue() {
			if(isFileModified()) {
				file = file.getAbsoluteFile();
				try {
					readStringResource(file);
				} catch(IOException ie) {
					System.out.println("Re-Reading Resource "+file);
				}
			}
			lastHit = System.currentTimeMillis();
			return stringCache;
		}

		/**
		 *	Get the value of the element as a byte array
		 */
		public byte[] getBinaryValue() {
			if(isFileModified()) {
				try {
					file = file.getAbsoluteFile();
					readBinaryResource(file);
				} catch(IOException ie) {
					System.out.println("Re-Reading Resource "+file);
				}
			}
			lastHit = System.currentTimeMillis();
			return byteCache;
		}

		/**
		 *	Read the resource
		 */
		private void readStringResource(ServletContext context,String res) throws IOException {
			InputStream is = context.getResourceAsStream(res);
			if(is == null) {
				context.log("Error reading resource ("+res+")");
				return;
			}
			readStringResource(is);
			is.close();
		}

		/**
		 *	Read the resource
		 */
		private void readStringResource(File file) throws IOException {
			if(file.exists()) {
				InputStream is = Files.newInputStream(file.toPath());
				readStringResource(is);
				is.close();
			} else {
				lastRead = System.currentTimeMillis();
				stringCache = null;
			}
		}

		/**
		 *	Read the Resource
		 */
		private void readStringResource(InputStream is) throws IOException {
			lastRead = System.currentTimeMillis();
			stringCache = null;
			if(is == null) {
				return;
			}
			InputStreamReader isr = new InputStreamReader(is,"UTF-8");
			char [] buffer = new char[1024];
			StringBuilder sb = new StringBuilder(1024);
			int iCnt;
			while((iCnt = isr.read(buffer)) > 0) {
				sb.append(buffer,0,iCnt);
			}
			isr.close();
			stringCache = sb.toString();
		}

		/**
		 *	Read the resource
		 */
		private void readBinaryResource(ServletContext context,String res) throws IOException {
			InputStream is = context.getResourceAsStream(res);
			if(is == null) {
				context.log("Error reading resource ("+res+")");
				return;
			}
			readBinaryResource(is);
			is.close();
		}

		/**
		 *	Read the resource
		 */
		private void readBinaryResource(File file) throws IOException {
			if(file.exists()) {
				InputStream is = Files.newInputStream(file.toPath());
				readBinaryResource(is);
				is.close();
			} else {
				lastRead = System.currentTimeMillis();
				byteCache = null;
			}
		}

		/**
		 *	Read the Resource
		 */
		private void readBinaryResource(InputStream is) throws IOException {
			lastRead = System.currentTimeMillis();
			byteCache = null;
			if(is == null) {
				return;
			}
			ByteArrayOutputStream bos	= new ByteArrayOutputStream();
			byte [] buffer				= new byte[2048];
			int iCnt;
			while((iCnt = is.read(buffer,0,buffer.length)) > 0) {
				bos.write(buffer,0,iCnt);
			}
			byteCache = bos.toByteArray();
			bos.close();
		}

		/**
		 *	Get the size of the cache object
		 */
		public int getElementSize() {
			// Byte Cache takes precedence
			if(byteCache == null) {
				if(stringCache == null) {
					return 0;
				} else {
					return stringCache.length();
				}
			} else {
				return byteCache.length;
			}
		}
	}

	Map<String,CacheElement> mCache;
	ServletContext sc;
	private int maxCacheElementSize = Integer.MAX_VALUE;

	/**
	 *	Constructor
	 */
	public ResourceCache(ServletContext sc) {
		this.sc = sc;
		mCache = new HashMap<>();
	}

	/**
	 *	Get the size of the cache
	 */
	public int getElementCount() {
		return mCache.size();
	}

	/**
	 *	Clear the cache
	 */
	public void clear() {
		synchronized(mCache) {
			mCache.clear();
		}
	}

	/**
	 *	Purge unused elements from the cache.
	 *	@param maxIdleTime The maximum time an element is allowed to be in the cache between hits
	 */
	public void purge(long maxIdleTime) {
		long tX = System.currentTimeMillis() - maxIdleTime;
		List<String> lstKills = new ArrayList<>(mCache.size());
		synchronized(mCache) {
			for(String res : mCache.keySet()) {
				CacheElement ce = mCache.get(res);
				if(ce.lastHit < tX) {
					lstKills.add(res);
				}
			}
			for(String res : lstKills) {
				mCache.remove(res);
			}
		}
	}

	/**
	 *	Get a resource from the cache
	 *	@param context The ServletContext
	 *	@param res The Resource Name
	 *	@param binary True if the data is binary
	 */
	private CacheElement getResource(ServletContext context,String res,boolean binary) {
		CacheElement ce = null;
		synchronized(mCache) {
			ce = mCache.get(res);
		}
		if(ce == null) {
			ce = new CacheElement(context,res,binary);
			if(ce.getElementSize() < maxCacheElementSize) {
				synchronized(mCache) {
					mCache.put(res,ce);
				}
			}
		}
		return ce;
	}

	/**
	 *	Get a resource from the cache
	 *	@param res The Resource Name
	 */
	public String getResourceAsString(String res) {
		return getResource(sc,res,false).getStringValue();
	}

	/**
	 *	Get a resource from the cache
	 *	@param res The Resource Name
	 */
	public byte [] getResourceAsBinary(String res) {
		return getResource(sc,res,true).getBinaryValue();
	}

	/**
	 *	Destroy the cache.  This should be called from the destroy()
	 * 	method of the servlet
	 */
	public void destroy() {
		synchronized(mCache) {
			mCache.clear();
		}
		sc = null;
	}

	/**
	 *	Check if a resource exists
	 */
	public boolean resourceExists(String res) {
		if(res.charAt(0) != '/') {
			throw new IllegalArgumentException("Invalid Resource Name: "+res);
		}
		synchronized(mCache) {
			if(mCache.containsKey(res)) {
				return true;
			}
		}
		// Check the file
		boolean bExists = false;
		try {
			InputStream is = sc.getResourceAsStream(res);
			if(is != null) {
				bExists = true;
				is.close();
			}
		} catch(IOException ie) {}
		return bExists;
	}

	/**
	 *	Set the maximum element size to be cached
	 */
	public void setMaxElementSize(int size) {
		maxCacheElementSize = size;
	}

	/**
	 *	Get the maximum element size to be cached
	 */
	public int getMaxElementSize() {
		return maxCacheElementSize;
	}
}
