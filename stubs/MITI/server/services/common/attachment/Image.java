/* Stand-in for the hosting server's common type of the same name: an image attachment, its data in memory or in a file. */
package MITI.server.services.common.attachment;

import java.io.File;

public class Image extends Attachment
{
	private final byte[] data;
	private final File file;

	/**
	 * The preview image of a profiled object: id 0, named "Preview".
	 */
	public Image(byte[] data)
	{
		super(0, Type.IMAGE, "Preview", "");
		this.data = data;
		this.file = null;
	}

	public Image(Attachment attachment, File file)
	{
		super(attachment.getId(), Type.IMAGE, attachment.getName(), attachment.getMetadata());
		this.data = null;
		this.file = file;
	}

	@Override
	public byte[] getData()
	{
		return data;
	}

	@Override
	public File getFile()
	{
		return file;
	}
}
