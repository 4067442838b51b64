/*
 * Parses the reply of a server information query, whose result arrives as an XML string inside a
 * SOAP primitive rather than as nested SOAP objects. parseResponse, run from the constructor,
 * parses that string with JDOM and reads the base result. It then either builds ErrorInfo from the
 * error element, or collects the installed products and the server time details. The product list
 * is created before parsing, so it is empty rather than null on an error response.
 */
package com.evberel.webservice.result;

import com.evberel.enums.BaseResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.workstepcontroller.ErrorInfo;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.repackage.ksoap2.serialization.SoapObject;
import org.repackage.ksoap2.serialization.SoapPrimitive;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class GetServerInformationResult extends AbstractWebServiceResult
{
   // tags
   private static final String      BASE_RESULT                = "baseResult";
   private static final String      ERROR_INFO                 = "errorInfo";
   private static final String      INSTALLED_PRODUCTS         = "InstalledProducts";
   private static final String      SERVER_INFORMATION         = "ServerInformation";
   private static final String      SERVER_TIME_LOCAL          = "ServerTimeLocal";
   private static final String      SERVER_TIME                = "ServerTime";
   private static final String      GET_SERVER_INFORMATION_V1_RESULT = "GetServerInformation_v1Result";
   private static final String      OK_INFO                    = "okInfo";
   private static final String      VERSION                    = "Version";
   private static final String      NAME                       = "Name";
   private static final String      PRODUCT_INFORMATION        = "ProductInformation";
   private static final String      SERVER_TIME_IN_UTC         = "ServerTimeInUtc";
   private static final String      TIME_ZONE_STANDARD_NAME    = "TimeZoneStandardName";
   private static final String      SHORT_NAME                 = "ShortName";

   private BaseResult               baseResult;
   private ErrorInfo                errorInfo;
   private String                   serverTimeUtc;
   private String                   serverTimeLocal;
   private String                   timeZoneStandardName;
   
   /**
    * Filled in document order, with one entry for each child of InstalledProducts.
    */
   private ArrayList<ProductInformation> installedProducts;

   /**
    * JDOMException and IOException from parsing the embedded XML pass straight to the caller.
    */
   public GetServerInformationResult(SoapObject body) throws JDOMException, IOException
   {
      installedProducts = new ArrayList<ProductInformation>();
      parseResponse(body);
   }
   
   public ErrorInfo getErrorInfo()
   {
      return errorInfo;
   }
   
   public BaseResult getBaseResult()
   {
      return baseResult;
   }

   public ArrayList<ProductInformation> getInstalledProducts()
   {
      return installedProducts;
   }

   public String getServerTimeZoneName()
   {
      return timeZoneStandardName;
   }

   public String getServerTimeUtc()
   {
      return serverTimeUtc;
   }

   public String getServerTimeLocal()
   {
      return serverTimeLocal;
   }

   private void parseResponse(SoapObject body) throws JDOMException, java.io.IOException
   {
      // Logs the whole SOAP body before parsing it.
      SIGNificantLog.d("Significant", "parsing GetServerInformationResult ... " + body.toString());

      // the result is delivered as an xml string that has to be parsed first
      final SoapPrimitive obj = (SoapPrimitive) body.getPrimitiveProperty(GET_SERVER_INFORMATION_V1_RESULT);
      // toString on the primitive yields the XML text that is parsed next.
      final String stringXml = obj.toString();
      
      SAXBuilder builder = new SAXBuilder();
      // external entities are never resolved
      builder.setEntityResolver(new EntityResolver() {
         @Override
         public InputSource resolveEntity(String publicId, String systemId)
         {
            // Any external entity reference resolves to empty content instead of loading its
            // system id.
            return new InputSource(new StringReader(""));
         }
      });
      
      Element resultElem = builder.build(new StringReader(stringXml)).getRootElement();
      Element okinfoElem = null;
      
      // we need to parse the baseResult
      this.baseResult = BaseResult.valueOf(resultElem.getChildTextTrim(BASE_RESULT));
      
      if (this.baseResult == BaseResult.ok)
      {
         final Element obj2;
         // there was no error so we get the okInfo object
         okinfoElem = resultElem.getChild(OK_INFO);
         obj2 = okinfoElem.getChild(SERVER_INFORMATION);
         // okinfoElem now points at ServerInformation, the parent of both the product list and the
         // time block.
         okinfoElem = obj2;
         
         Element installedProductsElem = okinfoElem.getChild(INSTALLED_PRODUCTS);
         Element serverTImes = okinfoElem.getChild(SERVER_TIME);
         
         List<Element> productInformation = installedProductsElem.getChildren();
         
         // Every child is taken as a product, whatever its element name.
         for (Element element : productInformation)
         {
            ProductInformation productInfo = new ProductInformation();
            
            // getChildText returns null for a missing child, so an absent name, short name or
            // version becomes null.
            productInfo.mProductName = element.getChildText(NAME);
            productInfo.mProductShortName = element.getChildText(SHORT_NAME);
            productInfo.mProductVersion = element.getChildText(VERSION);
            
            installedProducts.add(productInfo);
         }
         
         // All three time values stay as the text the server sent; none is converted to a date.
         timeZoneStandardName = serverTImes.getChildText(TIME_ZONE_STANDARD_NAME);
         serverTimeUtc = serverTImes.getChildText(SERVER_TIME_IN_UTC);
         serverTimeLocal = serverTImes.getChildText(SERVER_TIME_LOCAL);
      }
      else
      {
         // get error object
         okinfoElem = resultElem.getChild(ERROR_INFO);
         // Here ErrorInfo is built from a JDOM element rather than a SoapObject; the time fields
         // stay null.
         this.errorInfo = new ErrorInfo(okinfoElem);
      }
   }
   
   /**
    * Plain holder for one installed product, filled field by field in parseResponse.
    */
   public static class ProductInformation
   {
      public String mProductName;
      public String mProductShortName;
      public String mProductVersion;
   }
}
