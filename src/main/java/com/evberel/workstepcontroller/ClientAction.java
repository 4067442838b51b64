package com.evberel.workstepcontroller;

import java.io.Serializable;

import org.jdom2.Element;

/**
 * What a client does when a workstep is finished (ClientAction element of FinishAction): for
 * the client named (attribute clientName) an URL to open, whether to close the app, whether to
 * drop the document from the recent list and whether all that waits for a successful sync.
 */
public class ClientAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "ClientAction";

	public String mClientName;
	public String mURL2Open;
	public boolean mCloseApp;
	public boolean mRemoveDocumentFromRecentDocumentList;
	public boolean mCallClientActionOnlyAfterSuccessfulSync;

	public static ClientAction FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing ClientAction: Wrong Root Element found: " + element.getName());
		ClientAction action = new ClientAction();
		action.mClientName = element.getAttributeValue("clientName");
		action.mURL2Open = element.getChildTextTrim("url");
		action.mCloseApp = "1".equals(element.getChildTextTrim("closeApp"));
		action.mRemoveDocumentFromRecentDocumentList = "1".equals(element.getChildTextTrim("removeDocumentFromRecentDocumentList"));
		action.mCallClientActionOnlyAfterSuccessfulSync = "1".equals(element.getChildTextTrim("callClientActionOnlyAfterSuccessfulSync"));
		return action;
	}
}
