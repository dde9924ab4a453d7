/* Stand-in for the hosting server's common type of the same name: an attachment whose data is a file. */
package MITI.server.services.common.attachment;

import java.io.File;

public class FileAttachment extends Attachment
{
	private final File file;

	public FileAttachment(Attachment attachment, File file)
	{
		super(attachment.getId(), attachment.getType(), attachment.getName(), attachment.getMetadata());
		this.file = file;
	}

	@Override
	public File getFile()
	{
		return file;
	}
}
