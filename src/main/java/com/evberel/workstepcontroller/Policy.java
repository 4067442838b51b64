package com.evberel.workstepcontroller;

import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;

import java.io.Serializable;
import java.util.HashMap;

import org.jdom2.Element;

/**
 * What a workstep allows (Policy element): the general policies, the actions possible now, the
 * ad-hoc policies (each an element named by its constant with 1 or 0) and the workstep's tasks.
 */
public class Policy implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String XmlRootNode = "Policy";
	public static final String XmlNameGeneralPolicies = "GeneralPolicies";
	public static final String XmlNameCurrentPossibleActions = "CurrentPossibleActions";
	public static final String XmlNameAdhocPolicies = "AdhocPolicies";

	public HashMap<GeneralPolicyTypes, Boolean> mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
	public HashMap<CurrentPossibleActionTypes, Boolean> mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
	public HashMap<AdhocPolicyTypes, Boolean> mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
	public WorkstepTasks mWorkstepTasks = new WorkstepTasks();

	/**
	 * Reads a Policy element. Flags whose element name is no known constant are skipped, so a
	 * newer server's extra policies do not stop the workstep from loading.
	 */
	public static Policy FromXmlElement(Element policyElement)
	{
		if (!policyElement.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing Policy: Wrong Root Element found: " + policyElement.getName());
		Policy policy = new Policy();
		readFlags(policyElement.getChild(XmlNameGeneralPolicies), GeneralPolicyTypes.class, policy.mGeneralPolicies);
		readFlags(policyElement.getChild(XmlNameCurrentPossibleActions), CurrentPossibleActionTypes.class, policy.mCurrentPossibleActions);
		readFlags(policyElement.getChild(XmlNameAdhocPolicies), AdhocPolicyTypes.class, policy.mAdhocPolicies);
		Element tasks = policyElement.getChild(WorkstepTasks.XmlRootNode);
		if (tasks != null)
			policy.mWorkstepTasks = WorkstepTasks.FromXmlElement(tasks);
		return policy;
	}

	private static <E extends Enum<E>> void readFlags(Element parent, Class<E> type, HashMap<E, Boolean> flags)
	{
		if (parent == null)
			return;
		for (Element flag : parent.getChildren())
		{
			E key;
			try
			{
				key = Enum.valueOf(type, flag.getName());
			}
			catch (IllegalArgumentException e)
			{
				continue;
			}
			String value = flag.getTextTrim();
			flags.put(key, "1".equals(value) || "true".equalsIgnoreCase(value));
		}
	}

	public Policy getDeepCopy()
	{
		Policy copy = new Policy();
		copy.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>(mGeneralPolicies);
		copy.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>(mCurrentPossibleActions);
		copy.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>(mAdhocPolicies);
		copy.mWorkstepTasks = mWorkstepTasks == null ? null : mWorkstepTasks.getDeepCopy();
		return copy;
	}
}
