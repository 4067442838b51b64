/*
 * Collects one ClientAction per ClientAction child of a FinishAction element, in element order.
 */
package com.evberel.workstepcontroller;

import java.io.Serializable;
import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The actions clients take when the workstep is finished (FinishAction element), one per client.
 */
public class FinishAction implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "FinishAction";

	public ArrayList<ClientAction> mClientActions = new ArrayList<ClientAction>();

	public static FinishAction FromXmlElement(Element element)
	{
		if (!element.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing FinishAction: Wrong Root Element found: " + element.getName());
		FinishAction finishAction = new FinishAction();
		// Children with other names are ignored, so an element without ClientAction children gives
		// an empty list; a wrong root name throws before anything is read.
		for (Element action : element.getChildren(ClientAction.XmlRootNode))
			finishAction.mClientActions.add(ClientAction.FromXmlElement(action));
		return finishAction;
	}
}
