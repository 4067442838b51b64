package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Describes a capture device's capabilities. It travels either through a Parcel or as
 * DeviceInformation XML, and the XML reader and writer use the same element and attribute names.
 */
public class DeviceInformation implements Parcelable, Serializable
{
	/* INNER CLASSES */

	public static final Parcelable.Creator <DeviceInformation> CREATOR = new DeviceInformationCreator ();

	private static class DeviceInformationCreator implements Creator <DeviceInformation>
	{
		public DeviceInformation createFromParcel (Parcel in)
		{
			return new DeviceInformation (in);
		}


		public DeviceInformation [] newArray (int size)
		{
			return new DeviceInformation [size];
		}
	}

	/* INSTANCE VARIABLES */

	public GeneralInfo                     Device;

	public CapturingComponentInformation   CapturingComponentInfo;

	public SignatureArea                   SignatureArea;

	public Dimension                       PhysicalSizeInPoints;

	public Dimension                       LCDSize;

	public boolean                         AzimuthSupported;

	public boolean                         ElevationSupported;

	public boolean                         PenRotationSupported;

	public ZAxisInformation                zAxisInfo;

	public PressureInformation             PressureInfo;

	public TimeInformation                 TimeInfo;

	/**
	 * Changing this value makes instances serialized earlier unreadable by Java serialization.
	 */
	private static final long              serialVersionUID   = 3874562125854267638L;
	public static final String             XmlRootNode        = "DeviceInformation";


	public DeviceInformation ()
	{
		super ();
	}


	/**
	 * Reads in exactly the order writeToParcel writes: the three flags as one boolean array, then
	 * Device, CapturingComponentInfo, SignatureArea, zAxisInfo, PhysicalSizeInPoints, LCDSize,
	 * PressureInfo and TimeInfo. Any change on one side needs the same change on the other.
	 */
	public DeviceInformation (Parcel parcel)
	{
		// The length must stay 3 to match writeToParcel. Parcel.readBooleanArray throws when the
		// written length differs from the array passed in.
		boolean [] boolArray = new boolean [3];
		parcel.readBooleanArray (boolArray);
		AzimuthSupported = boolArray [0];
		ElevationSupported = boolArray [1];
		PenRotationSupported = boolArray [2];

		Device = parcel.readParcelable (GeneralInfo.class.getClassLoader ());
		CapturingComponentInfo = parcel.readParcelable (CapturingComponentInformation.class.getClassLoader ());
		SignatureArea = parcel.readParcelable (SignatureArea.class.getClassLoader ());
		zAxisInfo = parcel.readParcelable (ZAxisInformation.class.getClassLoader ());
		PhysicalSizeInPoints = parcel.readParcelable (Dimension.class.getClassLoader ());
		LCDSize = parcel.readParcelable (Dimension.class.getClassLoader ());
		PressureInfo = parcel.readParcelable (PressureInformation.class.getClassLoader ());
		TimeInfo = parcel.readParcelable (TimeInformation.class.getClassLoader ());
	}


	public int describeContents ()
	{
		return 0;
	}


	public void writeToParcel (Parcel parcel, int flags)
	{
		boolean [] boolValues = new boolean []
		{
			AzimuthSupported, ElevationSupported, PenRotationSupported
		};

		parcel.writeBooleanArray (boolValues);

		parcel.writeParcelable (Device, flags);
		parcel.writeParcelable (CapturingComponentInfo, flags);
		parcel.writeParcelable (SignatureArea, flags);
		parcel.writeParcelable (zAxisInfo, flags);
		parcel.writeParcelable (PhysicalSizeInPoints, flags);
		parcel.writeParcelable (LCDSize, flags);
		parcel.writeParcelable (PressureInfo, flags);
		parcel.writeParcelable (TimeInfo, flags);

	}


	/**
	 * Parses the given XML string and builds the DeviceInformation instance from the resulting document.
	 * @param xml - Source XML to be parsed to instantiate a DeviceInformation object
	 * @return The DeviceInformation instance, which represents the given source XML input, or null if parsing failed.
	 */
	public static DeviceInformation FromXml (String xml)
	{
		DeviceInformation deviceInformationObject = null;
		SAXBuilder xmlBuilder = new SAXBuilder ();
		// do not resolve external entities
		xmlBuilder.setEntityResolver (new EntityResolver ()
		{
			// Every external entity resolves to empty input, so a DTD or entity named by the
			// document is never fetched.
			public InputSource resolveEntity (String publicId, String systemId)
			{
				return new InputSource (new StringReader (""));
			}
		});
		Document document = null;
		try
		{
			document = xmlBuilder.build (new StringReader (xml));
			deviceInformationObject = DeviceInformation.FromXmlDoc (document);
		}
		catch ( JDOMException e )
		{
			e.printStackTrace ();
		}
		catch ( IOException e )
		{
			e.printStackTrace ();
		}

		return deviceInformationObject;
	}


	/**
	 * CS-Convenience Implementation, in which the DeviceInformation instance is imported from a source XML string.
	 * @param xmlString - Source XML to be parsed to instantiate a DeviceInformation object
	 * @return The DeviceInformation instance, which represents the given source XML input.
	 */
	public static DeviceInformation FromXmlString (String xmlString)
	{
		return DeviceInformation.FromXml (xmlString);

	}


	/**
	 * JDom-Implementation, in which the DeviceInformation instance is imported directly from a JDom Document object.
	 * @param xmlDocument - Source (JDOM) Document to be parsed to instantiate the DeviceInformation object
	 * @return The DeviceInformation instance, which represents the given xmlDocument input.
	 */
	public static DeviceInformation FromXmlDoc (Document xmlDocument)
	{
		DeviceInformation deviceInformationObject = null;
		try
		{
			Element xmlRoot = xmlDocument.getRootElement ();
			// Only JDOMException is caught below, so a root that fails this check gives a null
			// result instead of an exception.
			if ( (xmlRoot != null) && (xmlRoot.isRootElement ()) )
			{
				deviceInformationObject = DeviceInformation.FromXmlElement (xmlRoot);
			}
			else
			{
				throw new JDOMException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: wrong or no root element found");
			}
		}
		catch ( JDOMException e )
		{
			e.printStackTrace ();
		}
		return deviceInformationObject;
	}


	/**
	 * VG-Convenience Implementation, in which the DeviceInformation instance is imported directly from a JDom Document object.
	 * @param xmlDocument - Source (JDOM) Document to be parsed to instantiate the DeviceInformation object
	 * @return The DeviceInformation instance, which represents the given xmlDocument input.
	 */
	public static DeviceInformation FromDocument (Document xmlDocument)
	{
		return DeviceInformation.FromXmlDoc (xmlDocument);
	}


	/**
	 * JDom-Implementation, in which the DeviceInformation instance is imported directly from a JDom Element object.
	 * @param xmlRoot - (JDOM) Element of the Root-Node to be parsed to instantiate the DeviceInformation object
	 * @return The DeviceInformation instance, which represents the given xmlRoot element input.
	 */
	@SuppressWarnings ("deprecation")
	public static DeviceInformation FromXmlElement (Element xmlRoot)
	{
		// Throws IllegalArgumentException when the root is not named DeviceInformation, when the
		// root has no children, or when any of the ten sections is missing or malformed. If a
		// child is absent, getChild returns null, and the resulting NullPointerException is
		// reported as that section's error. Sections are parsed in order, so the first failing one
		// decides the message.
		DeviceInformation deviceInformationObject = new DeviceInformation ();

		// The name is compared without namespace, so a namespaced DeviceInformation root is also
		// accepted.
		if ( DeviceInformation.XmlRootNode.equals (xmlRoot.getName ()) )
		{
			if ( !xmlRoot.getChildren ().isEmpty () )
			{
				Element deviceInformationXml;

				// 1st Device:
				// TODO: Add Plausibility checks on the params and the resulting object on all runs
				try
				{
					// JDOM returns null for an absent attribute, so missing name, deviceId or
					// deviceVersion attributes do not fail; only a missing Device element does.
					deviceInformationXml = xmlRoot.getChild ("Device");
					deviceInformationObject.Device = new GeneralInfo ();
					deviceInformationObject.Device.setName (deviceInformationXml.getAttributeValue ("name"));
					deviceInformationObject.Device.setDeviceId (deviceInformationXml.getAttributeValue ("deviceId"));
					deviceInformationObject.Device.setDeviceVersion (deviceInformationXml.getAttributeValue ("deviceVersion"));
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Device Information incorrect.");
				}

				// 2nd CapturingComponent:
				try
				{
					deviceInformationXml = xmlRoot.getChild ("CapturingComponent");
					deviceInformationObject.CapturingComponentInfo = new CapturingComponentInformation ();
					deviceInformationObject.CapturingComponentInfo.setName (deviceInformationXml.getAttributeValue ("name"));
					deviceInformationObject.CapturingComponentInfo.setVersion (deviceInformationXml.getAttributeValue ("version"));
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Capturing Component Information incorrect.");
				}

				// 3rd PhysicalSizeInformation:
				// TODO: handle other unit types than points as well
				try
				{
					deviceInformationXml = xmlRoot.getChild ("PhysicalSizeInformation");
					deviceInformationObject.PhysicalSizeInPoints = new Dimension ();
					// Width and height must be integer text. A value such as "12.5" fails
					// getIntValue, and the section is reported as incorrect.
					deviceInformationObject.PhysicalSizeInPoints.setWidth (deviceInformationXml.getAttribute ("width").getIntValue ());
					deviceInformationObject.PhysicalSizeInPoints.setHeight (deviceInformationXml.getAttribute ("height").getIntValue ());
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Physical Size Information incorrect.");
				}

				// 4th ActiveArea:
				try
				{
					deviceInformationXml = xmlRoot.getChild ("ActiveArea");
					int startX = deviceInformationXml.getAttribute ("minX").getIntValue ();
					int endY = deviceInformationXml.getAttribute ("maxY").getIntValue ();
					int endX = deviceInformationXml.getAttribute ("maxX").getIntValue ();
					int startY = deviceInformationXml.getAttribute ("minY").getIntValue ();

					// The origin is (minX, minY), and the size uses absolute differences, so
					// swapped bounds still give a non-negative width and height. For example, minX
					// 10 and maxX 2 give width 8 with origin x 10.
					deviceInformationObject.SignatureArea = new SignatureArea (new Point (startX, startY), new Dimension (Math.abs (endX
							- startX), Math.abs (endY - startY)));
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: ActiveArea Information incorrect.");
				}

				// 5th zAxis:
				// TODO: Check if supported, before parsing any values for min and max value // <-- currently, these values are parsed, even if the device does not support the hardware capability
				try
				{
					deviceInformationXml = xmlRoot.getChild ("zAxisInformation");
					deviceInformationObject.zAxisInfo = new ZAxisInformation ();
					deviceInformationObject.zAxisInfo.setSupported (deviceInformationXml.getAttribute ("supported").getBooleanValue ());
					// The short cast keeps only the low 16 bits, so values outside -32768..32767
					// wrap; for example, 40000 becomes -25536. The same holds for the pressure and
					// sampling rate values below.
					deviceInformationObject.zAxisInfo.setMaxValue ( (short) deviceInformationXml.getAttribute ("maxValue").getIntValue ());
					deviceInformationObject.zAxisInfo.setMinValue ( (short) deviceInformationXml.getAttribute ("minValue").getIntValue ());
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Pressure Information incorrect.");
				}

				// 6th Pressure:
				// TODO: Check if supported, before parsing any values for min and max value // <-- currently, these values are parsed, even if the device does not support the hardware capability
				try
				{
					deviceInformationXml = xmlRoot.getChild ("Pressure");
					deviceInformationObject.PressureInfo = new PressureInformation ();
					deviceInformationObject.PressureInfo.setSupported (deviceInformationXml.getAttribute ("supported").getBooleanValue ());
					deviceInformationObject.PressureInfo.setAirmovesSupported (deviceInformationXml.getAttribute ("airmovesSupported").getBooleanValue ());
					deviceInformationObject.PressureInfo.setMinPressure ( (short) deviceInformationXml.getAttribute ("minPressure").getIntValue ());
					deviceInformationObject.PressureInfo.setMaxPressure ( (short) deviceInformationXml.getAttribute ("maxPressure").getIntValue ());
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Pressure Information incorrect.");
				}

				// 7th TimeInformation:
				// TODO: Check if supported, before parsing any values for min and max value // <-- currently, these values are parsed, even if the device does not support the hardware capability
				try
				{
					deviceInformationXml = xmlRoot.getChild ("TimeInformation");
					deviceInformationObject.TimeInfo = new TimeInformation ();
					deviceInformationObject.TimeInfo.setSupported (deviceInformationXml.getAttribute ("supported").getBooleanValue ());
					deviceInformationObject.TimeInfo.setTimeSupportDuringAirmoves (deviceInformationXml.getAttribute ("timeSupportDuringAirmoves").getBooleanValue ());
					deviceInformationObject.TimeInfo.setFixedSamplingRate (deviceInformationXml.getAttribute ("fixedSamplingRate").getBooleanValue ());
					// TODO: Handle the case whereas  fixedSamplingRate is false but there is no samplingRatePointPerSecond given in the DeviceInformationXml
					deviceInformationObject.TimeInfo.setSamplingRatePointsPerSecond ( (short) deviceInformationXml.getAttribute ("samplingRatePointsPerSecond").getIntValue ());
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Time Information incorrect.");
				}

				// 8th Azimuth:
				try
				{
					deviceInformationXml = xmlRoot.getChild ("Azimuth");
					deviceInformationObject.AzimuthSupported = deviceInformationXml.getAttribute ("supported").getBooleanValue ();
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Azimuth Information incorrect.");
				}

				// 9th Elevation:
				try
				{
					deviceInformationXml = xmlRoot.getChild ("Elevation");
					deviceInformationObject.ElevationSupported = deviceInformationXml.getAttribute ("supported").getBooleanValue ();
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Elevation Information incorrect.");
				}

				// 10th Pen Rotation:
				try
				{
					deviceInformationXml = xmlRoot.getChild ("PenRotation");
					deviceInformationObject.PenRotationSupported = deviceInformationXml.getAttribute ("supported").getBooleanValue ();
				}
				catch ( Exception ex )
				{
					throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Pen Rotation Information incorrect.");
				}

			}
			else
			{
				throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: No child nodes");
			}
		}
		else
		{
			throw new IllegalArgumentException ("Parsing "+DeviceInformation.XmlRootNode +"Xml: Wrong Root Element found");
		}
		// TODO: Validate the resulting XML against the Schema XSD

		// TODO: Add Plausibility checks on the resulting object

		return deviceInformationObject;

	}


	/**
	 * Convenience Implementation of FromXmlElement
	 */
	public static DeviceInformation FromElement (Element xmlRoot)
	{
		return DeviceInformation.FromXmlElement (xmlRoot);
	}


	/**
	 * Returns the JDOM Document object for this DeviceInformationObject
	 * @return Document The returned Document object can then be used in another program to create and output an xml file or xml string
	 */
	@SuppressWarnings ("deprecation")
	public Document toJDomDocument ()
	{
		Element deviceinfoRootNode = new Element (DeviceInformation.XmlRootNode);
		// FromXmlElement never reads the version attribute.
		deviceinfoRootNode.setAttribute ("version", "1.0");
		Document doc = new Document (deviceinfoRootNode);

		// 1st Device:
		Element deviceNode = new Element ("Device");
		deviceNode.setAttribute ("name", Device.getName ());
		deviceNode.setAttribute ("deviceVersion", Device.getDeviceVersion ());
		deviceNode.setAttribute ("deviceId", Device.getDeviceId ());
		deviceinfoRootNode.addContent (deviceNode);

		// 2nd Capturing Component:
		Element capturingComponentNode = new Element ("CapturingComponent");
		capturingComponentNode.setAttribute ("name", CapturingComponentInfo.getName ());
		capturingComponentNode.setAttribute ("version", CapturingComponentInfo.getVersion ());
		deviceinfoRootNode.addContent (capturingComponentNode);

		// 3rd Physical Size Information (e.g. width and height in points)
		// TODO: implement the units and handle them in the parsing
		Element sizeInformationNode = new Element ("PhysicalSizeInformation");
		// The unit is always written as "points", and parsing ignores it.
		sizeInformationNode.setAttribute ("unit", "points");
		sizeInformationNode.setAttribute ("width", Integer.valueOf (PhysicalSizeInPoints.getWidth ()).toString ());
		sizeInformationNode.setAttribute ("height", Integer.valueOf (PhysicalSizeInPoints.getHeight ()).toString ());
		deviceinfoRootNode.addContent (sizeInformationNode);

		// 4th Active area (Rectangle of the signable area in points)
		// TODO: transpose these four values to a correct rectangle
		Element activeAreaNode = new Element ("ActiveArea");
		activeAreaNode.setAttribute ("minX", Integer.valueOf (SignatureArea.getLeft ()).toString ());
		activeAreaNode.setAttribute ("minY", Integer.valueOf (SignatureArea.getBottom ()).toString ());
		activeAreaNode.setAttribute ("maxX", Integer.valueOf (SignatureArea.getRight ()).toString ());
		activeAreaNode.setAttribute ("maxY", Integer.valueOf (SignatureArea.getTop ()).toString ());
		deviceinfoRootNode.addContent (activeAreaNode);

		// 5th zAxis information:
		Element zAxisInformationNode = new Element ("zAxisInformation");
		zAxisInformationNode.setAttribute ("supported", Boolean.valueOf (zAxisInfo.isSupported ()).toString ());
		zAxisInformationNode.setAttribute ("minValue", Integer.valueOf (zAxisInfo.getMinValue ()).toString ());
		zAxisInformationNode.setAttribute ("maxValue", Integer.valueOf (zAxisInfo.getMaxValue ()).toString ());
		deviceinfoRootNode.addContent (zAxisInformationNode);

		// 6th Pressure informations:
		Element pressureNode = new Element ("Pressure");
		pressureNode.setAttribute ("supported", Boolean.valueOf (PressureInfo.isSupported ()).toString ());
		pressureNode.setAttribute ("airmovesSupported", Boolean.valueOf (PressureInfo.isAirmovesSupported ()).toString ());
		pressureNode.setAttribute ("minPressure", Integer.valueOf (PressureInfo.getMinPressure ()).toString ());
		pressureNode.setAttribute ("maxPressure", Integer.valueOf (PressureInfo.getMaxPressure ()).toString ());
		deviceinfoRootNode.addContent (pressureNode);

		// 7th Time informations:
		Element timeInformationNode = new Element ("TimeInformation");
		timeInformationNode.setAttribute ("supported", Boolean.valueOf (TimeInfo.isSupported ()).toString ());
		timeInformationNode.setAttribute ("timeSupportDuringAirmoves", Boolean.valueOf (TimeInfo.isTimeSupportDuringAirmoves ()).toString ());
		timeInformationNode.setAttribute ("fixedSamplingRate", Boolean.valueOf (TimeInfo.isFixedSamplingRate ()).toString ());
		timeInformationNode.setAttribute ("samplingRatePointsPerSecond", String.valueOf (TimeInfo.getSamplingRatePointsPerSecond ()).toString ());
		deviceinfoRootNode.addContent (timeInformationNode);

		// 8th Azimuth support:
		Element azimuthInformationNode = new Element ("Azimuth");
		azimuthInformationNode.setAttribute ("supported", Boolean.valueOf (AzimuthSupported).toString ());
		deviceinfoRootNode.addContent (azimuthInformationNode);

		// 9th Elevation support:
		Element elevationInformationNode = new Element ("Elevation");
		elevationInformationNode.setAttribute ("supported", Boolean.valueOf (ElevationSupported).toString ());
		deviceinfoRootNode.addContent (elevationInformationNode);

		// 10th Pen Rotation support:
		Element penRotationNode = new Element ("PenRotation");
		penRotationNode.setAttribute ("supported", Boolean.valueOf (PenRotationSupported).toString ());
		deviceinfoRootNode.addContent (penRotationNode);

		return doc;
	}
}
