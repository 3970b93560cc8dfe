package com.milator.graphics;

import com.MilaTor.net.FormHttpURLConnection;
import com.MilaTor.net.HttpResponseException;
import com.MilaTor.string.util;
import com.MilaTor.util.Base64;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.imgscalr.Scalr;

public final class ImageHelper
{
	private final static boolean DEBUG=false;

	private static SecureRandom imgRandom=new SecureRandom();
	private String userAgent=getClass().getName();
	private Throwable tLast;
	public ImageHelper setUserAgent(String ua){userAgent=ua; return this;}
	public Throwable getLastError(){return tLast;}

	private static byte[] getRandomBytes(int byteQty)
	{
		byte[] data=new byte[byteQty];
		imgRandom.nextBytes(data);
		return data;
	}

	public String getHeightWidth(Dimension d)
	{
		if(d==null){ return "";}
		StringBuilder sb=new StringBuilder(64);
		sb.append("height=\"").append((int)d.getHeight()).append("\" width=\"").append((int)d.getWidth()).append('"');
		return sb.toString();
	}

	public String getExtension(String url)
	{
		if(url.indexOf('?')>0){ url=url.substring(0, url.indexOf('?'));}
		if(url.indexOf('/')>0){ url=url.substring(url.lastIndexOf('/'));}
		String retval=null;
		if(url.indexOf('.')>0){ retval=url.substring(url.lastIndexOf('.'));}
		return retval;
	}

	/**
	 * Get an image file extension that contains the extension with the preceding period.
	 * @param contentType a image MIME content type string such as "image/jpeg" or "image/jpeg; charset=utf-8". Anything after a ';' is ignored.
	 * @return The file extension with a leading '.'; "jpeg" and "pjpeg" become ".jpg"
	 */
	public String getFileExtension(String contentType)
	{
		String retval=contentType;
		if(retval.indexOf('/')>=0)
		{
			retval=retval.substring(retval.indexOf('/')+1);
			if(retval.indexOf(';')>=0)
			{
				retval=retval.substring(0, retval.indexOf(';'));
			}
		}
		if(retval.startsWith("x-")){ retval=retval.substring(2);}
		if("jpeg".equalsIgnoreCase(retval) || "pjpeg".equalsIgnoreCase(retval)){ retval="jpg";}
		return "."+retval;
	}

	/**
	 *
	 * @param directory complete path to directory to store the image file
	 * @param imageExtension file extension with (.jpg) or without (jpg) the preceding period.
	 * @return File to create
	 */
	public File getRandomImageFile(File directory, String imageExtension)
	{
		if(imageExtension==null){ imageExtension=".jpg"; }
		if(imageExtension.indexOf('.')<0){ imageExtension="."+imageExtension; }//make sure there's a leading period
		imageExtension=imageExtension.toLowerCase(Locale.ENGLISH);
		File imgFile;
		do
		{
			imgFile=new File(directory, util.toHexString(getRandomBytes(16))+imageExtension);
		}while(imgFile.exists());//highly unlikely, but just in case
		return imgFile;
	}
	/**
	 * Save an image encoded with base64. <b>This does not handle URI encoded (%XX) base64 data.</b>
	 * @param dataString The image base64 encoded including something like "data:image/png;base64," preceding the encoded data.
	 * @param storeFolder The folder in which to write the file. Typically <CATALINA_BASE>/webapps/<context path>/images
	 * @param imgDim specify the size of the thumbnail image. A thumbnail is created unless both dimensions are negative or either dimension equals the saved image's dimension.
	 * @return File[] where File[0] is the image file and File[1] is the thumbnail version ONLY if the thumbnail version is requested and is rendered. null is returned if an exception occurs writing the image file.
	 */
	public File[] saveBase64Image(String dataString, File storeFolder, Dimension imgDim)
	{
		final File[] retval;
		String imgExt=getFileExtension(dataString.substring(dataString.indexOf(':'), dataString.indexOf(',')));
		File targetFile=getRandomImageFile(storeFolder, imgExt);
		String content=dataString.substring(dataString.indexOf(',')+1);
		if(content.indexOf(',')>0){ content=content.substring(0, content.indexOf(','));}
		byte[] data=Base64.decode(content);
		if(data==null)
		{
			System.out.println("ImageOutputPath: "+storeFolder);
			System.out.println("Desired Scale Width: "+imgDim.getWidth()+" Desired Scale Height: "+imgDim.getHeight());
			System.out.println("Image Extension="+imgExt);
			System.out.println("Writing image to file: "+targetFile.getAbsolutePath());
			if(data==null)
			{
				System.out.println("base64 Decode Failed. data==null. Here's info about content:");
				System.out.println("content.length="+content.length()+" char[0]="+content.charAt(0)+"char[length-1]="+content.charAt(content.length()-1));
				System.out.println("content=["+content+"]");
			}else
			{	System.out.println("Image Size in Bytes="+data.length);
			}
			return null;
		}
		try(OutputStream os=Files.newOutputStream(targetFile.toPath());)
		{
			os.write(data);
		}catch(IOException ex)
		{
			tLast=ex;
			System.err.println(getClass().getName()+" saving Base64 encoded image");
			ex.printStackTrace(System.err);
			return null;
		}
		Dimension savedImgDim=getImageDimensions(targetFile.getAbsolutePath());
		File thumbnailFile;
		if(savedImgDim==null || (imgDim.getWidth()<0 && imgDim.getHeight()<0)){ thumbnailFile=null;}
		else
		{
			if(imgDim.getWidth()!=savedImgDim.getWidth() && imgDim.getHeight()!=savedImgDim.getHeight())
			{
				try
				{
					BufferedImage img=ImageIO.read(targetFile);
					BufferedImage thumb=createResizedCopy(img, (int)imgDim.getWidth(), (int)imgDim.getHeight());
					thumbnailFile=getRandomImageFile(storeFolder, imgExt);
					ImageIO.write(thumb, imgExt.substring(1), thumbnailFile);//discard the leading period
				}catch(IOException ex)
				{
					thumbnailFile=null;
					tLast=ex;
					System.err.println(getClass().getName()+" Creating Thumbnail Image");
					ex.printStackTrace(System.err);
				}
			}else{ thumbnailFile=null; }
		}
		retval=new File[]{ targetFile, thumbnailFile};
		return retval;
	}

	/**
	 * Acquire an image from url or file-path and return as BufferedImage
	 * @param location a url or path to a file.
	 * @param returnExtension StringBuilder which will have the default extension of the image. For example, ".jpg"
	 * @return the image
	 * @throws IOException Network problems downloading image
	 */
	public BufferedImage getImage(String location, StringBuilder returnExtension) throws IOException
	{
		BufferedImage retval=null;
		String extention=getExtension(location);
		returnExtension.append(extention==null?"":extention);
		if(location.indexOf("://")>0)
		{
			FormHttpURLConnection http=null;
			IOException tFail=null;
			try
			{
				http=new FormHttpURLConnection(location, "GET");
				http.addHeader("User-Agent", userAgent);
				http.setTimeout(20*1000);
				if(http.sendRequest()!=HttpURLConnection.HTTP_OK)
					{throw new HttpResponseException(http.getResponseCode(), http.getResponseBody(), location);}
				String contentType=http.getHeaderField("Content-Type");
				if(contentType!=null && contentType.startsWith("image/"))
				{
					extention=getFileExtension(contentType);
					returnExtension.setLength(0);
					returnExtension.append(extention);
				}
				if(".ashx".equals(extention)){ extention=".jpg";}
				Path temp=Files.createTempFile("cdf", extention);
				long totalRead=0;
				try(OutputStream out=Files.newOutputStream(temp); InputStream bis=http.getInputStream();)
				{
					byte[] buf=new byte[4096];
					int read;
					for(; (read=bis.read(buf))>0; totalRead+=read)
					{
						out.write(buf, 0, read);
					}
				}
				if(totalRead>0)
				{
					try(InputStream tempInput=Files.newInputStream(temp);){ retval=ImageIO.read(tempInput);}
					catch(IllegalArgumentException ex)
					{
						tLast=ex;
						System.err.println(getClass().getName()+" ImageIO.read()");
						ex.printStackTrace(System.err);
					}
				}
				Files.delete(temp);
			}catch(IOException ex)
			{
				tLast=ex;
				tFail=ex;
			}finally
			{
				if(http!=null){http.disconnect();}
			}
			if(tFail!=null)
			{
				throw tFail;
			}
		}else
		{
			retval=ImageIO.read(new File(location));
		}
		return retval;
	}

	/**
	 * Scale the image to specified max
	 * @param d the current image size
	 * @param scaleSize the maximum size of the scaled side
	 * @param scaleOnWidth true to limit the width, false to limit the height
	 * @return the scaled size, or d if it is already within scaleSize; null if d is null
	 */
	public Dimension scaleImage(Dimension d, int scaleSize, boolean scaleOnWidth)
	{
		if(d==null){ return null;}
		Dimension dim;
		if(scaleOnWidth)
		{
			if(d.getWidth()<=scaleSize){ return d;}// already smaller than desired
			double reductionFraction=d.getWidth()/scaleSize;
			dim=new Dimension(scaleSize, (int)(d.getHeight()/reductionFraction));
		}else
		{
			if(d.getHeight()<=scaleSize){ return d;}
			double reductionFraction=d.getHeight()/scaleSize;
			dim=new Dimension((int)(d.getWidth()/reductionFraction), scaleSize);
		}
		return dim;
	}

	/**
	 * Get the size of an image. The image may be an URI, an url, or a file path string.
	 * @param location An URI, an URL, or a file path string.
	 * @return Dimension of the image. null on error
	 */
	public Dimension getImageDimensions(String location)
	{
		BufferedImage img=null;
		Dimension d=null;
		try
		{
			img=getImage(location, new StringBuilder());
			if(img!=null && img.getWidth()>0)
			{
				d=new Dimension(img.getWidth(), img.getHeight());
			}
		}catch(IOException ex)
		{
			tLast=ex;
		}finally
		{
			if(img!=null){ img.flush();}
		}
		return d;
	}

	/**
	 * Create a thumbnail from image file or image URL, reduce the image size to width/height and write it to targetFile
	 * @param imagePath path or URL to image
	 * @param targetFile the name of the output file
	 * @param height desired height of the image
	 * @param width desired width of the image
	 * @return the newly created file or null on error
	 * @throws IOException on error
	 */
	public File saveThumbnailImage(String imagePath, File targetFile, int height, int width) throws IOException
	{
		IOException tFail=null;
		try
		{
			StringBuilder extension=new StringBuilder(16);
			BufferedImage img=getImage(imagePath, extension);
			if(extension.toString().equals(".upl"))// if image is from "upload" url
			{
				extension.setLength(0);
				extension.append(getExtension(targetFile.getName().toLowerCase(Locale.ENGLISH)));
			}
			if(img==null){ if(targetFile.exists()){ targetFile.delete();} return null;}
			if(extension.length()>0 && !targetFile.getName().endsWith(extension.toString()))
			{//use extension from returned file
				String imgFileName=targetFile.getAbsolutePath();
				imgFileName=imgFileName.substring(0,imgFileName.lastIndexOf('.'))+extension.toString();
				targetFile=new File(imgFileName);
			}
			BufferedImage thumbnail=createResizedCopy(img,width,height);
			img.flush();
			ImageIO.write(thumbnail, extension.toString().substring(1), targetFile);
			thumbnail.flush();
		}catch (Exception ex)
		{
			tLast=ex;
			if(ex instanceof IOException){ tFail=(IOException)ex;}
			System.err.println(getClass().getName()+" - Exception saving thumbnail image. imagePath="+imagePath
				+" width: "+width+" height: "+height
				+"\nException: "+ex.toString());
			if(targetFile.exists()){targetFile.delete();}
			targetFile=null;
		}
		if(tFail!=null){ throw tFail;}
		return targetFile;
	}

	/**
	 * Creates a thumbnail image given dimensions. If only width or only height is specified (other val is negative, then the thumbnail is scaled so that it isn't distorted
		* No distortion of image when scaling
	 * @param image 	Original Image
	 * @param width 	Preferred 'max' size of thumbnail image
	 * @param height 	Preferred 'max' size of thumbnail image
	 * @return 		Thumbnail image
	 */
	private BufferedImage createResizedCopy(BufferedImage image,
		 int width, int height )
	{
		if((width<0 && height<0)||(width==image.getWidth(null) && height==image.getHeight(null)) ){return image;}
		if(width<0)
		{//calculate new width to preserve the image ratio
			width=(int)(((double)height/(double)image.getHeight(null))*image.getWidth(null));
		}else if(height<0)
		{//calculate the new height to preserve the image ratio
			height=(int)(((double)width/(double)image.getWidth(null))*image.getHeight(null));
		}
		return Scalr.resize(image, Scalr.Mode.FIT_EXACT, width, height, new BufferedImageOp[0]);
	}
	/**
	 * @param fInput 			The pdf file to get first page of.
	 * @param fThumbnail 	The file into which to write the thumbnail.
	 * @return BufferedImage of the PDF's first page or null if rendering fails or a non-IO error occurs. Exception can be retrieved by calling getLastError()
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public BufferedImage getPDFThumbnail(File fInput, File...fThumbnail) throws IOException
	{
		if(fInput==null){ throw new IllegalArgumentException("fInput cannot be null.");}
		if(!fInput.exists()){ throw new FileNotFoundException(fInput.getAbsolutePath()); }
		File fOutput;
		if(fThumbnail==null || fThumbnail.length==0){ fOutput=null;} else{ fOutput=fThumbnail[0];}
		if(fOutput!=null && fOutput.exists())
		{
			throw new IllegalStateException("File: "+fOutput.getAbsolutePath()+" exists.");
		}
		IOException tFail=null;
		PDDocument document=null;
		BufferedImage oi=null;
		try
		{
			document=PDDocument.load(fInput);
			if(document.isEncrypted())
			{
				document.close();
				document=PDDocument.load(fInput, "");
			}
			PDFRenderer pdf=new PDFRenderer(document);
			oi = pdf.renderImageWithDPI(0, 16.0f, ImageType.RGB);
			if(oi==null)
			{
				System.err.println(this.getClass().getName()+".getPDFThumbnail("
					+fInput.getAbsolutePath()+",...) Error rendering image.");
			}else
			{
				if(fOutput!=null)
				{//TODO look into writeImage() overloads which takes an OutputStream
					ImageIOUtil.writeImage(oi, fOutput.getAbsolutePath(), 16);
				}
			}
		}catch(NoClassDefFoundError ex)
		{
			tLast=ex;
			System.err.println(this.getClass().getName()+".getPDFThumbnail("+fInput.getAbsolutePath()+", "
				+(fOutput==null?"null":fOutput.getAbsolutePath())+")"+ex.toString());
		}catch(IOException ex)
		{
			tLast=ex;
			tFail=ex;
		}catch(Exception ex)
		{
			tLast=ex;
			System.err.println(getClass().getName()+".getPDFThumbnail("+fInput.getAbsolutePath()+", "
				+(fOutput==null?"null":fOutput.getAbsolutePath())+")");
			ex.printStackTrace(System.err);
		}finally
		{
			if(document!=null)
			{
				try{document.close();}catch(IOException ex){}
			}
		}
		if(tFail!=null){ throw tFail;}
		return oi;
	}

	public static void main(String[] args) throws IOException
	{
		if(args.length==0)
		{
			System.out.println("main tests Thumbnailing Methods");
			System.out.println("\n\nTest Thumbnailing an Image or PDF. The file name must \nbe .pdf to test PDF thumbnails.");
			System.out.println("Usage: ImageHelper InputImageName OutputFileName [imgWidth imgHeight]");
			return;
		}
		ImageHelper iThumb=new ImageHelper();
		if(args[0].matches("(?i).*\\.pdf$"))
		{// test pdf thumbnail (first page)
			iThumb.getPDFThumbnail(new File(args[0]), new File(args[1]));
		}else
		{
			iThumb.saveThumbnailImage(args[0], new File(args[1]), Integer.parseInt(args[3]), Integer.parseInt(args[2]));
		}
	}
}
