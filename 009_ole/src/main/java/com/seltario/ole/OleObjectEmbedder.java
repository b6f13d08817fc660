package com.seltario.ole;

import com.seltario.ole.c.ObjectHeader;
import com.seltario.ole.c.OlePackageData;
import com.seltario.ole.preview.OleBinaryCodec;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which handles direct manipulation of the underlying {@link POIFSFileSystem} contained in an {@link OleObjectBinaryPart}.
 */
public class OleObjectEmbedder
{
	protected static Logger log = LoggerFactory.getLogger(OleObjectEmbedder.class);

	private OleObjectBinaryPart binaryPart;

	/**
	 * Creates an <tt>OleObjectEmbedder</tt> for the supplied binary part
	 * 
	 * @param part
	 *            the {@link OleObjectBinaryPart} to modify
	 */
	public OleObjectEmbedder(OleObjectBinaryPart part)
	{
		this.binaryPart = part;
	}

	/**
	 * Generates an empty embedded object part. The returned binary part may be inserted into the OOXML package
	 * 
	 * @return the binary part instance, or null if the part name is invalid
	 */
	public static OleObjectBinaryPart createBinaryPart()
	{
		try
		{
			return new OleObjectBinaryPart(new PartName(strings[1]));
		}
		catch (InvalidFormatException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @return the binary part instance, or null if the part name is invalid
	 */
	public static OleObjectBinaryPart createTemplateBinaryPart()
	{
		try
		{
			return new OleObjectBinaryPart(new PartName(strings[9]));
		}
		catch (InvalidFormatException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Writes the binary data for the specified type of embedding
	 * 
	 * @param type
	 *            the embedding type
	 * @throws OLEException
	 *             if any errors occur
	 */
	public void writeEmbedding (EmbeddingType type) throws OLEException
	{
		try
		{

			binaryPart.setBinaryData(OleBinaryCodec.loadBinaryData(strings[4] + type.getResourceName()));
		}
		catch (IOException e)
		{
			log.error(strings[8] + type.getResourceName(), e);

			throw new OLEException(strings[7] + type.getResourceName());
		}
	}

	/**
	 * Deletes the POIFS entry holding the {@link ObjectHeader} for the current part
	 * 
	 * @return the entry deletion result as given by the POIFS library
	 * @throws IOException
	 *             if any errors occur
	 * @throws FileNotFoundException
	 *             if the entry does not exist
	 */
	public boolean deleteNativeEntry() throws IOException, FileNotFoundException
	{
		boolean ret = getFileSystem().getRoot().getEntry(strings[5]).delete();
		binaryPart.writePOIFSFileSystem();
		return ret;
	}

	/**
	 * Obtains a reference to the contained POIFS, initializing it if it does not exist yet
	 * 
	 * @return the file system, or null if there is no binary part
	 * @throws IOException
	 *             if any errors occur while initializing the file system
	 */
	private POIFSFileSystem getFileSystem() throws IOException
	{
		if (binaryPart != null)
		{
			POIFSFileSystem fs = binaryPart.getFs();
			if (fs != null)
			{
				return fs;
			} else
			{
				binaryPart.initPOIFSFileSystem();
				return binaryPart.getFs();
			}
		} else
		{
			log.error(strings[6]);
			return null;
		}
	}

	/**
	 * Inserts a new {@link OlePackageData} entry to the part's POIFS
	 * 
	 * @see {@link OlePackageData}
	 * @param fileName
	 *            the file name
	 * @param filePath
	 *            the file path
	 * @param extension
	 *            the file extension
	 * @param data
	 *            the file data
	 * @throws OLEException
	 *             if any errors occur
	 */
	public void embedPackage (String fileName, String filePath, String extension, byte[] data) throws OLEException
	{
		try
		{
			getFileSystem().getRoot().getEntry(strings[10]).delete();
		}
		catch (Exception e)
		{
		}
		try
		{
			OlePackageData data2 = new OlePackageData(fileName, filePath, extension, data);

			getFileSystem().getRoot().createDocument(strings[2], new ByteArrayInputStream(data2.toStream().toByteArray()));

			binaryPart.writePOIFSFileSystem();

		}
		catch (IOException e)
		{

			throw new OLEException(e);
		}
	}

	/**
	 * Inserts a new {@link OlePackageData} entry to the part's POIFS
	 * 
	 * @see {@link OlePackageData}
	 * @param fileName
	 *            the file name
	 * @param filePath
	 *            the file path
	 * @param extension
	 *            the file extension
	 * @throws OLEException
	 *             if any errors occur
	 */
	public void embedLink (String fileName, String filePath, String extension) throws OLEException
	{
		try
		{
			getFileSystem().getRoot().getEntry(strings[2]).delete();
		}
		catch (Exception e)
		{
		}
		try
		{
			OlePackageData data2 = new OlePackageData(fileName, filePath, extension);

			getFileSystem().getRoot().createDocument(strings[2], new ByteArrayInputStream(data2.toStream().toByteArray()));

			binaryPart.writePOIFSFileSystem();

		}
		catch (IOException e)
		{

			throw new OLEException(e);
		}
	}

	/**
	 * Fetches the {@link OlePackageData} from the part's POIFS
	 * 
	 * @return the extracted package data
	 * @throws OLEException
	 *             a wrapper exception for all checked exceptions during the extraction process
	 * @throws IOException
	 *             if any errors occur while reading from the POIFS
	 * @see {@link OlePackageData#fromFileSystem(POIFSFileSystem)}
	 */
	public OlePackageData getPackageData() throws OLEException, IOException
	{
		return OlePackageData.fromFileSystem(binaryPart.getFs());
	}

	/**
	 * Deletes a POIFS entry of the current part
	 * 
	 * @return the entry deletion result as given by the POIFS library
	 * @throws IOException
	 *             if any errors occur
	 * @throws FileNotFoundException
	 *             if the entry does not exist
	 */
	public boolean deleteObjInfoEntry() throws IOException, FileNotFoundException
	{
		boolean ret = getFileSystem().getRoot().getEntry(strings[11]).delete();
		binaryPart.writePOIFSFileSystem();
		return ret;
	}

	/**
	 * Deletes a POIFS entry of the current part
	 * 
	 * @return the entry deletion result as given by the POIFS library
	 * @throws IOException
	 *             if any errors occur
	 * @throws FileNotFoundException
	 *             if the entry does not exist
	 */
	public boolean deleteCompObjEntry() throws IOException, FileNotFoundException
	{
		boolean ret = getFileSystem().getRoot().getEntry(strings[12]).delete();
		binaryPart.writePOIFSFileSystem();
		return ret;
	}

	/**
	 * Deletes a POIFS entry of the current part
	 * 
	 * @return the entry deletion result as given by the POIFS library
	 * @throws IOException
	 *             if any errors occur
	 * @throws FileNotFoundException
	 *             if the entry does not exist
	 */
	public boolean deletePackageEntry() throws IOException, FileNotFoundException
	{
		boolean ret = getFileSystem().getRoot().getEntry(strings[3]).delete();
		binaryPart.writePOIFSFileSystem();
		return ret;
	}

	/**
	 * Rewrite the visibility flag in the {@link ObjectHeader} of the current {@link OleObjectBinaryPart}
	 * 
	 * @param isVisible
	 *            the desired catalog entry visibility
	 */
	protected void updateNativeData(boolean isVisible) throws OLEException, FileNotFoundException, IOException
	{

		try
		{
			ObjectHeader old = ObjectHeader.fromFileSystem(getFileSystem());
			old.setVisible(isVisible);

			byte[] bytes = old.toStream().toByteArray();
			getFileSystem().getRoot().getEntry(strings[5]).delete();
			getFileSystem().getRoot().createDocument(strings[5], new ByteArrayInputStream(bytes));
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		binaryPart.writePOIFSFileSystem();
	}

	/**
	 * Updates the embedding catalog entry visibility in the provided {@link POIFSFileSystem}
	 * 
	 * @param fs
	 *            the filesystem containing the catalog entry
	 * @param catalogEntryExists
	 *            the desired visibility state
	 * @throws OLEException
	 *             if the header cannot be read or written
	 * @throws FileNotFoundException
	 *             if the entry does not exist
	 * @throws IOException
	 *             if any errors occur
	 */
	public static void updateNativeDataIn (POIFSFileSystem fs, boolean catalogEntryExists) throws OLEException, FileNotFoundException, IOException
	{

		ObjectHeader old = ObjectHeader.fromFileSystem(fs);
		old.setVisible(catalogEntryExists);

		byte[] bytes = old.toStream().toByteArray();
		fs.getRoot().getEntry(strings[0]).delete();
		fs.getRoot().createDocument(strings[5], new ByteArrayInputStream(bytes));
	}

	private static final String[] strings;

	// Decodes the string table from two length-prefixed, XOR-encoded blobs
	static
	{
		String[] s = new String[13];
		int n = 0;
		String blob = "";
		int blobLength = blob.length();
		int chunkLength = '\b';
		int pos = -1;
		boolean secondBlob = false;
		while (true)
		{
			++pos;
			char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++)
			{
				int key;
				switch (k % 7)
				{
				case 0:
					key = 43;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 32;
					break;
				case 3:
					key = 13;
					break;
				case 4:
					key = 25;
					break;
				case 5:
					key = 3;
					break;
				default:
					key = 22;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			s[n++] = new String(chars).intern();
			if ((pos += chunkLength) < blobLength)
			{
				chunkLength = blob.charAt(pos);
				continue;
			}
			if (secondBlob)
			{
				break;
			}
			secondBlob = true;
			blob = "";
			blobLength = blob.length();
			chunkLength = '\u0007';
			pos = -1;
		}
		strings = s;
	}

}
