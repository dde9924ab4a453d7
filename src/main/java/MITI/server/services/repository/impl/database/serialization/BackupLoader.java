package MITI.server.services.repository.impl.database.serialization;

import MITI.sdk.MIRContent;
import MITI.sdk.MIRObject;
import MITI.sdk.MIRVersion;
import MITI.server.services.common.ServiceException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the contents a multi-model refers to from its backup file (the C elements that
 * BackupWriter.backupMultiModel writes) as model objects of the given model: per content, a
 * MIRContent with its name and native id, numbered from 1 in file order, holding one MIRVersion
 * with the version's date and attribute 440, whose object id is the id the version had when it was
 * backed up (one of the ids backupMultiModel returned). The rest of the file is left to
 * BackupReader.
 */
public class BackupLoader {
	private int modelId;
	private File file;
	private ArrayList<MIRObject> contents;

	public BackupLoader(int modelId, File file) {
		this.modelId = modelId;
		this.file = file;
	}

	/**
	 * The contents, in file order.
	 */
	public Collection<MIRObject> load() throws ServiceException {
		// Each call starts a new list, so a list returned earlier is not changed by a later load.
		contents = new ArrayList<>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the backup file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(file, new XmlHandler());
			return contents;
		} catch (IOException | ParserConfigurationException | SAXException e) {
			throw new ServiceException(e.getMessage(), e);
		}
	}

	private class XmlHandler extends DefaultHandler {
		@Override
		public void startElement(String nsURI, String localName, String qName, Attributes attributes) {
			// Only C elements are read; everything else in the file is skipped.
			if (localName.equals("C"))
				processContent(attributes);
		}
	}

	private void processContent(Attributes attributes) {
		MIRContent content = new MIRContent();
		content.setModelId(modelId);
		// Ids count from 1 in the order the C elements appear, so the third C gets 3.
		content.setObjectId(contents.size() + 1);
		content.setName(getString(attributes, "n"));
		content.setNativeId(getString(attributes, "i"));
		MIRVersion version = new MIRVersion();
		version.setModelId(modelId);
		// "m" is required. A missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		version.setObjectId(Integer.parseInt(attributes.getValue("m")));
		version.setDate(getString(attributes, "d"));
		version.setAttribute440(getString(attributes, "v"));
		content.addVersion(version);
		contents.add(content);
	}

	/**
	 * A missing attribute reads as an empty string, never as null.
	 */
	private String getString(Attributes attributes, String name) {
		String value = attributes.getValue(name);
		if (value==null) value = "";
		return value;
	}
}
