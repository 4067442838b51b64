package com.evberel.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ConfigChangeAwareAsyncTaskHandler dispatches the results of the download tasks on
 * WebServiceResult.ordinal(), so each result must stay at the position its branch is written for.
 */
public class WebServiceResultOrderTest {

    @Test
    public void downloadResultsSitWhereTheHandlersSwitchOnThem() {
        assertEquals(WebServiceResult.SinglePagePNG_v1, WebServiceResult.values()[0]);          // page image received
        assertEquals(WebServiceResult.WorkstepInformation_v1, WebServiceResult.values()[1]);
        assertEquals(WebServiceResult.OriginalWorkstepConfiguration_v1, WebServiceResult.values()[2]);
        assertEquals(WebServiceResult.WorkstepDocumentImages_v1, WebServiceResult.values()[3]); // page image ids
        assertEquals(WebServiceResult.FileWithIdChunk_v3, WebServiceResult.values()[5]);
        assertEquals(WebServiceResult.FileWithIdChunk_v3_Ready2Send, WebServiceResult.values()[6]);
        assertEquals(WebServiceResult.EnvelopeContent_v3, WebServiceResult.values()[18]);
    }

    @Test
    public void errorResultsSitInTheErrorBranches() {
        // network errors: cases 72 and 48
        assertEquals(WebServiceResult.NoInternetConnection, WebServiceResult.values()[72]);
        assertEquals(WebServiceResult.Network_Generic_Error, WebServiceResult.values()[48]);
        // web service errors: cases 47, 49, 54, 57, 58, 59
        assertEquals(WebServiceResult.WebService_Generic_Error, WebServiceResult.values()[47]);
        assertEquals(WebServiceResult.WebService_Wrong_Result_Error, WebServiceResult.values()[49]);
        assertEquals(WebServiceResult.WebService_Unknown_Error, WebServiceResult.values()[54]);
        assertEquals(WebServiceResult.FileWithIdChunk_v3_Error, WebServiceResult.values()[57]);
        assertEquals(WebServiceResult.DocumentContent_v3_Error, WebServiceResult.values()[58]);
        assertEquals(WebServiceResult.OutOfMemoryError, WebServiceResult.values()[59]);
        // the server refused the credentials: case 61 asks for them and retries
        assertEquals(WebServiceResult.ServerAuthentication_Error, WebServiceResult.values()[61]);
    }
}
