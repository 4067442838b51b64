/*
 * Registers Rect with a ksoap2 envelope under the type name PdfRectangle, in either the envelope's
 * XSD namespace or a given one. It keeps the envelope so that writing can delegate to it.
 */
package com.evberel.webservice;

import java.io.IOException;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.Marshal;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class MarshalRect implements Marshal
{
	SoapSerializationEnvelope soapEnvelope;

	@Override
	public Object readInstance(XmlPullParser parser, String namespace,
			String name, PropertyInfo expected)
			throws IOException, XmlPullParserException
	{
		// Returns a new Rect without reading anything from the parser.
		return new Rect();
	}

	@Override
	public void register(SoapSerializationEnvelope envelope)
	{
		envelope.addMapping(envelope.xsd, "PdfRectangle", Rect.class, this);
		this.soapEnvelope = envelope;
	}

	public void register(SoapSerializationEnvelope envelope, String namespace)
	{
		envelope.addMapping(namespace, "PdfRectangle", Rect.class, this);
		this.soapEnvelope = envelope;
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj) throws IOException
	{
		// Writes nothing until register has stored an envelope, and obj must be KvmSerializable
		// for the cast.
		if (soapEnvelope != null)
			soapEnvelope.writeObjectBody(writer, (KvmSerializable) obj);
	}
}
