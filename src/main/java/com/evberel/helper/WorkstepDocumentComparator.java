/*
 * Supplies six Comparator constants for WorkstepDocument that sort by display name, creation date
 * or expiration date, each in ascending and descending order. getWorkstepDocumentComparator maps a
 * WorkstepDocumentComparatorTypes value to one of them and falls back to NAME_ASCENDING. The
 * display name is mWorkstepName, or else the attached document's file name, and both dates come
 * from getWorkstepInfo(). Every comparator handles a missing key before any negation, so documents
 * without that key sort last in both directions.
 */
package com.evberel.helper;

import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.util.Comparator;
import java.util.Date;

public class WorkstepDocumentComparator
{
	/**
	 * Compares names without regard to case, so "alpha" sorts before "Beta" even though 'B'
	 * precedes 'a' in plain ordering.
	 */
	public static Comparator<WorkstepDocument> NAME_ASCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByName(workstepDocument1, workstepDocument2);
		};
		
		public int compareByName(WorkstepDocument o1, WorkstepDocument o2)
		{
			// implicit null check
			String o1Name = getDisplayName(o1);
			String o2Name = getDisplayName(o2);

			if (o1Name == null && o2Name == null)
			{
				return 0;
			}
			else if (o1Name == null || o2Name == null)
			{
				// Example: when o1 has no name and o2 does, the result is 1, which places o1 after
				// o2.
				return o1Name == null ? 1 : -1;
			}
			else
			{
				return o1Name.compareToIgnoreCase(o2Name);
			}
		}
	};

	/**
	 * Only the non-null comparison is negated, so unnamed documents still go to the end.
	 */
	public static Comparator<WorkstepDocument> NAME_DESCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByNameDescending(workstepDocument1, workstepDocument2);
		};
		
		public int compareByNameDescending(WorkstepDocument o1, WorkstepDocument o2)
		{
			String o1Name = getDisplayName(o1);
			String o2Name = getDisplayName(o2);

			if (o1Name == null && o2Name == null)
			{
				return 0;
			}
			else if (o1Name == null || o2Name == null)
			{
				return o1Name == null ? 1 : -1;
			}
			else
			{
				return -o1Name.compareToIgnoreCase(o2Name);
			}
		}
	};

	public static Comparator<WorkstepDocument> CREATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByCreationDate(workstepDocument1, workstepDocument2);
		};
		
		public int compareByCreationDate(WorkstepDocument o1, WorkstepDocument o2)
		{
			// A null workstep info and a null creation date both count as missing.
			Date dateO1 = o1.getWorkstepInfo() != null ? o1.getWorkstepInfo().mCreationDate : null;
			Date dateO2 = o2.getWorkstepInfo() != null ? o2.getWorkstepInfo().mCreationDate : null;

			if (dateO1 == null && dateO2 == null)
			{
				return 0;
			}
			else if (dateO1 == null || dateO2 == null)
			{
				return dateO1 == null ? 1 : -1;
			}
			else
			{
				// Date.compareTo returns -1, 0 or 1, so earlier creation dates come first.
				return dateO1.compareTo(dateO2);
			}
		}
	};
	
	public static Comparator<WorkstepDocument> CREATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByCreationDateDescending(workstepDocument1, workstepDocument2);
		};
		
		public int compareByCreationDateDescending(WorkstepDocument o1, WorkstepDocument o2)
		{
			Date dateO1 = o1.getWorkstepInfo() != null ? o1.getWorkstepInfo().mCreationDate : null;
			Date dateO2 = o2.getWorkstepInfo() != null ? o2.getWorkstepInfo().mCreationDate : null;

			if (dateO1 == null && dateO2 == null)
			{
				return 0;
			}
			else if (dateO1 == null || dateO2 == null)
			{
				return dateO1 == null ? 1 : -1;
			}
			else
			{
				// Negating the -1, 0 or 1 from Date.compareTo reverses the order, while missing
				// dates stay last.
				return -dateO1.compareTo(dateO2);
			}
		}
	};
	
	public static Comparator<WorkstepDocument> EXPIRATIONDATE_ASCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByExpirationDate(workstepDocument1, workstepDocument2);
		};
		
		public int compareByExpirationDate(WorkstepDocument o1, WorkstepDocument o2)
		{
			// Same ordering as the creation comparators, but keyed on mExpireDate.
			Date dateO1 = o1.getWorkstepInfo() != null ? o1.getWorkstepInfo().mExpireDate : null;
			Date dateO2 = o2.getWorkstepInfo() != null ? o2.getWorkstepInfo().mExpireDate : null;

			if (dateO1 == null && dateO2 == null)
			{
				return 0;
			}
			else if (dateO1 == null || dateO2 == null)
			{
				return dateO1 == null ? 1 : -1;
			}
			else
			{
				return dateO1.compareTo(dateO2);
			}
		}
	};
	
	public static Comparator<WorkstepDocument> EXPIRATIONDATE_DESCENDING = new Comparator<WorkstepDocument>()
	{
		public int compare(WorkstepDocument workstepDocument1, WorkstepDocument workstepDocument2)
		{
			return compareByExpirationDateDescending(workstepDocument1, workstepDocument2);
		};
		
		public int compareByExpirationDateDescending(WorkstepDocument o1, WorkstepDocument o2)
		{
			Date dateO1 = o1.getWorkstepInfo() != null ? o1.getWorkstepInfo().mExpireDate : null;
			Date dateO2 = o2.getWorkstepInfo() != null ? o2.getWorkstepInfo().mExpireDate : null;

			if (dateO1 == null && dateO2 == null)
			{
				return 0;
			}
			else if (dateO1 == null || dateO2 == null)
			{
				return dateO1 == null ? 1 : -1;
			}
			else
			{
				// Latest expiration first; documents without an expiration date still come last.
				return -dateO1.compareTo(dateO2);
			}
		}
	};

	//
	// - what a nice and kind helper function. Tell me the name to display!
	//
	private static String getDisplayName(WorkstepDocument o1)
	{
		// A null document fails here with a NullPointerException, because mWorkstepName is read
		// directly. The file name is used only when the workstep name is null, so an empty name is
		// kept as is.
		String rtn = o1.mWorkstepName;

		if (rtn == null && o1.getDocument() != null)
		{
			rtn = o1.getDocument().getFileNameOnly();
		}

		return rtn;
	}

	/**
	 * Passing a null comparatorType throws a NullPointerException from the switch; the returned
	 * objects are the shared static instances, not new ones.
	 */
	public static Comparator<WorkstepDocument> getWorkstepDocumentComparator(WorkstepDocumentComparatorTypes comparatorType)
	{
		Comparator<WorkstepDocument> returnComparator = null;

		switch (comparatorType)
		{
		
		case NAME_ASCENDING:
			returnComparator = NAME_ASCENDING;
			break;
			
		case NAME_DESCENDING:
			returnComparator = NAME_DESCENDING;
			break;

		case CREATIONDATE_ASCENDING:
			returnComparator = CREATIONDATE_ASCENDING;
			break;
			
		case CREATIONDATE_DESCENDING:
			returnComparator = CREATIONDATE_DESCENDING;
			break;
			
		case EXPIRATIONDATE_ASCENDING:
			returnComparator = EXPIRATIONDATE_ASCENDING;
			break;
			
		case EXPIRATIONDATE_DESCENDING:
			returnComparator = EXPIRATIONDATE_DESCENDING;
			break;
		
		// Reached only for enum constants that are not listed above.
		default :
			returnComparator = NAME_ASCENDING;
			break;
		}

		return returnComparator;
	}
}
