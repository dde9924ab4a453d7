package MITI.server.services.repository.backup;

import MITI.lineage.links.Link;
import MITI.sdk.util.HashUtil;
import MITI.server.services.common.mir.ObjectIdentifier;
import MITI.server.services.repository.impl.ContextModelInfo;
import MITI.util.XmlUtil;
import MITI.util.file.FileUtil;

import java.io.FileNotFoundException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Collections;

/**
 * Writes the backup of one model as a flat XML file of self-closing elements under a Backup root,
 * the form BackupReader reads back (attributes left out stand for null):
 * <pre>
 * M   the model: mt model type, tp and bp technical and business profile ids, o object count
 * C   a content the model refers to (multi-model backup only): m its version (model) id, n name,
 *     i native id, d version date, v version attribute 440
 * U   a custom attribute applying to the model's profiles: i id, n name
 * E   an entity: o object id, st system type, et entity type, bt business type, n name
 * A   an attribute: o object id, st system type, at attribute type, bt business type, p position,
 *     v value
 * R   a relationship inside the model: s source and d destination object ids, st system type,
 *     gt group type, rt relationship type, bt business type, p position
 * ER  a relationship to another model: s source object id, m destination model id, d destination
 *     object id, then st, gt, rt, bt, p as for R
 * T   a tag: o object id, t tag id, tt tag type, ts status
 * S   a stitching of the model: o the object holding its id, t target and s source version ids,
 *     n name, ms attribute 491, r attribute 424, lf and lb 1 when lineage runs forward (target to
 *     source) or backward
 * D   a diagram: o object id, e editable, v diagram text
 * DPL a data packaging link: s source and d destination object ids, lt link type, f flags
 * LL  a lineage link: s from and d to object ids, o owning object id, lt mapping type
 * SL  a semantic link: sm and dm source and destination content ids, soh and doh object hashes
 *     (hex), sov and dov object paths
 * W   a steward: o object id, u user or group id
 * </pre>
 * Subclasses read the rows from their source and hand them to the print methods, section by
 * section, in the order above.
 */
public abstract class BackupWriter<E extends Exception>
{
	/**
	 * Protected so subclasses can read the model's ids and types while printing rows.
	 */
	protected ContextModelInfo model;
	private File file;
	/**
	 * Null until open, and only usable between open and close. Print methods may therefore only be
	 * called from the section hooks during backup.
	 */
	private PrintWriter writer;

	/**
	 * The options ask for nothing the rows of the file depend on: the copy of the model file
	 * (backupCache) is made by the caller.
	 */
	protected BackupWriter(ContextModelInfo model, File file, BackupOptions options)
	{
		this.model = model;
		this.file = file;
	}

	/**
	 * Writes the backup of the model.
	 */
	public void backupModel() throws E
	{
		backup(false);
	}

	/**
	 * Writes the backup of the model with the contents it refers to, and returns those contents'
	 * versions, each as object 1 of its model.
	 */
	public ObjectIdentifier[] backupMultiModel() throws E
	{
		return backup(true);
	}

	/**
	 * The lineage links of the model that the writer found; none unless a subclass builds them.
	 */
	public Collection<Link> getLinks()
	{
		return Collections.emptyList();
	}

	/**
	 * Sections are written in the fixed order the reader expects, with the M row first. Returns
	 * null for a single-model backup.
	 */
	private ObjectIdentifier[] backup(boolean multiModel) throws E
	{
		ObjectIdentifier[] contents = null;
		// This is called outside the try block. If the file cannot be created, nothing is written
		// and close is never reached with a null writer.
		open();
		try
		{
			startElement("M");
			printIntValue("mt", model.getType());
			printIntValue("tp", model.getTechnicalProfileId());
			printIntValue("bp", model.getBusinessProfileId());
			// This is the highest object id, 0 for an empty model, not a count of rows.
			printIntValue("o", getObjectCount());
			endElement();
			if (multiModel)
				contents = printContents();
			printCustomAttributes();
			printEntities();
			printAttributes();
			printRelationships();
			printExternalRelationships();
			printTags();
			printStitchings();
			printDiagrams();
			printDataPackagingLinks();
			printLineageLinks();
			printSemanticLinks();
			printStewards();
		}
		finally
		{
			// This runs even when a section throws, so the root is still closed and a partial file
			// still parses. If close also throws, its exception replaces the section's.
			close();
		}
		return contents;
	}

	private void open()
	{
		try
		{
			// UTF-8 matches the encoding named in the header line, so change both together.
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), FileUtil.UTF8));
		}
		catch (FileNotFoundException e)
		{
			// Wrapped as unchecked because backup declares only E. An unwritable path surfaces
			// this way.
			throw new UncheckedIOException(e);
		}
		writer.println("<?xml version='1.0' encoding='utf-8'?>");
		writer.println("<Backup>");
	}

	private void close()
	{
		writer.println("</Backup>");
		writer.close();
		// PrintWriter never throws on a failed write. checkError is the only report of a failed
		// write, flush or close.
		if (writer.checkError())
			throw new UncheckedIOException(new IOException("Cannot write the backup file " + file));
	}

	/** The highest object id of the model, 0 when it has none. */
	protected abstract Integer getObjectCount() throws E;

	/** Prints the contents the model refers to and returns their versions. */
	protected abstract ObjectIdentifier[] printContents() throws E;

	protected abstract void printCustomAttributes() throws E;

	protected abstract void printEntities() throws E;

	protected abstract void printAttributes() throws E;

	protected abstract void printRelationships() throws E;

	protected abstract void printExternalRelationships() throws E;

	protected abstract void printTags() throws E;

	protected abstract void printStitchings() throws E;

	protected abstract void printDiagrams() throws E;

	protected abstract void printDataPackagingLinks() throws E;

	protected abstract void printLineageLinks() throws E;

	protected abstract void printSemanticLinks() throws E;

	protected abstract void printStewards() throws E;

	/**
	 * Every value is optional; a null leaves its attribute out of the row.
	 */
	protected void printContent(Integer versionId, String name, String nativeId, String date, String attribute440)
	{
		startElement("C");
		printIntValue("m", versionId);
		printValue("n", name);
		printValue("i", nativeId);
		printValue("d", date);
		printValue("v", attribute440);
		endElement();
	}

	protected void printCustomAttribute(Integer id, String name)
	{
		startElement("U");
		printIntValue("i", id);
		printValue("n", name);
		endElement();
	}

	protected void printEntity(Integer objectId, Integer systemType, Integer entityType, Integer businessType, String name)
	{
		startElement("E");
		printIntValue("o", objectId);
		printIntValue("st", systemType);
		printIntValue("et", entityType);
		printIntValue("bt", businessType);
		printValue("n", name);
		endElement();
	}

	protected void printAttribute(Integer objectId, Integer systemType, Integer attributeType, Integer businessType, Integer position, String value)
	{
		startElement("A");
		printIntValue("o", objectId);
		printIntValue("st", systemType);
		printIntValue("at", attributeType);
		printIntValue("bt", businessType);
		printIntValue("p", position);
		printValue("v", value);
		endElement();
	}

	protected void printRelationship(Integer srcObjectId, Integer dstObjectId, Integer systemType, Integer groupType, Integer relationshipType, Integer businessType, Integer position)
	{
		startElement("R");
		printIntValue("s", srcObjectId);
		printIntValue("d", dstObjectId);
		// R and ER share these attribute names through one helper, so both rows carry the type
		// fields the same way.
		printRelationshipType(systemType, groupType, relationshipType, businessType, position);
		endElement();
	}

	protected void printExternalRelationship(Integer srcObjectId, Integer dstModelId, Integer dstObjectId, Integer systemType, Integer groupType, Integer relationshipType, Integer businessType, Integer position)
	{
		startElement("ER");
		printIntValue("s", srcObjectId);
		printIntValue("m", dstModelId);
		printIntValue("d", dstObjectId);
		printRelationshipType(systemType, groupType, relationshipType, businessType, position);
		endElement();
	}

	private void printRelationshipType(Integer systemType, Integer groupType, Integer relationshipType, Integer businessType, Integer position)
	{
		printIntValue("st", systemType);
		printIntValue("gt", groupType);
		printIntValue("rt", relationshipType);
		printIntValue("bt", businessType);
		printIntValue("p", position);
	}

	/**
	 * Writes a single T row. The no-argument printTags is the section hook.
	 */
	protected void printTags(Integer objectId, Integer tagId, Integer tagType, Integer status)
	{
		startElement("T");
		printIntValue("o", objectId);
		printIntValue("t", tagId);
		printIntValue("tt", tagType);
		printIntValue("ts", status);
		endElement();
	}

	protected void printStitching(Integer objectId, Integer targetVersionId, Integer sourceVersionId, String name, Integer attribute491, String attribute424, Integer forwardLineage, Integer backwardLineage)
	{
		startElement("S");
		printIntValue("o", objectId);
		printIntValue("t", targetVersionId);
		printIntValue("s", sourceVersionId);
		printValue("n", name);
		printIntValue("ms", attribute491);
		printValue("r", attribute424);
		printIntValue("lf", forwardLineage);
		printIntValue("lb", backwardLineage);
		endElement();
	}

	protected void printDiagram(Integer objectId, Integer editable, String diagram)
	{
		startElement("D");
		printIntValue("o", objectId);
		printIntValue("e", editable);
		printValue("v", diagram);
		endElement();
	}

	protected void printDataPackagingLink(Integer srcObjectId, Integer dstObjectId, Integer linkType, Integer flags)
	{
		startElement("DPL");
		printIntValue("s", srcObjectId);
		printIntValue("d", dstObjectId);
		printIntValue("lt", linkType);
		printIntValue("f", flags);
		endElement();
	}

	protected void printLineageLink(Integer fromObjectId, Integer toObjectId, Integer objectId, Integer mappingType)
	{
		startElement("LL");
		printIntValue("s", fromObjectId);
		printIntValue("d", toObjectId);
		printIntValue("o", objectId);
		printIntValue("lt", mappingType);
		endElement();
	}

	/**
	 * Object hashes are written as hex text because raw bytes cannot sit in an XML attribute.
	 */
	protected void printSemanticLink(Integer srcContentId, byte[] srcObjectHash, String srcObjectPath, Integer dstContentId, byte[] dstObjectHash, String dstObjectPath)
	{
		startElement("SL");
		printIntValue("sm", srcContentId);
		printByteValue("soh", srcObjectHash);
		printValue("sov", srcObjectPath);
		printIntValue("dm", dstContentId);
		printByteValue("doh", dstObjectHash);
		printValue("dov", dstObjectPath);
		endElement();
	}

	protected void printSteward(Integer objectId, Integer userGroupId)
	{
		startElement("W");
		printIntValue("o", objectId);
		printIntValue("u", userGroupId);
		endElement();
	}

	/**
	 * Each row is one self-closing element with attributes only and no children or text.
	 * endElement ends the line.
	 */
	private void startElement(String element)
	{
		writer.print("<");
		writer.print(element);
	}

	private void endElement()
	{
		writer.println("/>");
	}

	private void printByteValue(String name, byte[] value)
	{
		if (value != null)
			printValue(name, HashUtil.toHexString(value));
	}

	/**
	 * Written as decimal text. A null leaves the attribute out, which the reader takes as null.
	 */
	private void printIntValue(String name, Integer value)
	{
		if (value != null)
			printValue(name, String.valueOf(value));
	}

	/** A null text leaves the attribute out. */
	private void printValue(String name, String value)
	{
		// Names are fixed literals and written as is. Only the value is escaped, so quotes,
		// ampersands and angle brackets in names or diagram text keep the attribute intact.
		if (value != null)
		{
			writer.print(" ");
			writer.print(name);
			writer.print("=\"");
			writer.print(XmlUtil.escapeXml(value));
			writer.print("\"");
		}
	}
}
