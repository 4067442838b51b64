package com.evberel.biometric.signature.types.signature;

import org.jdom2.Document;

/**
 * A signature data container that can write itself as an XML document.
 */
public interface ISignatureDataContainer
{
    Document toXmlDocument();
}
