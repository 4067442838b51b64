package com.evberel.enums;

/**
 * The server operations the app calls, one constant per operation; the name of a SOAP operation is
 * its constant's name (WebService uses toString() as the method name). A few stand for a step of
 * the app made of several calls (GetTemplate, SyncOfflineWorksteps, the _4Send downloads, the
 * after-upload creations, LoadPdfAndCreateWorkstep, RetrievePagePNG).
 */
public enum WebServiceCall
{
	
}
