package com.evberel.template;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TemplateDefinition implements Parcelable
{
	/**
	 * Every constructor replaces this and workstepId, so these initial strings never outlast
	 * construction.
	 */
	private String protocol = "!nIt1";
	private String server = "";
	private int port = 0;
	private String path = "";
	private String workstepId = "!nIt2";
	private String templateName = "";
	private String workstepName = "";
	private boolean useTemplate = false;	
	/**
	 * Keyed by the field key, holding the FormFieldDefinition itself as the value.
	 */
	private Bundle formFieldValues = new Bundle();		
	private int newTime2Live = -1;
	
	public static final Parcelable.Creator<TemplateDefinition> CREATOR = new Creator<TemplateDefinition>()
	{
		@Override
		public TemplateDefinition createFromParcel(Parcel source)
		{
			return new TemplateDefinition(source);
		}

		@Override
		public TemplateDefinition[] newArray(int size)
		{
			return new TemplateDefinition[size];
		}
	};
	
    /**
     * Must follow writeToParcel order: the flag array and Bundle come before workstepName and
     * newTime2Live.
     */
    public TemplateDefinition(Parcel source)
	{
		this.protocol = source.readString();
		this.server = source.readString();
		this.port = source.readInt();
		this.path = source.readString();
		this.workstepId = source.readString();
		this.templateName = source.readString();
		this.useTemplate = source.createBooleanArray()[0];				
		this.formFieldValues = source.readParcelable(Bundle.class.getClassLoader());	
		this.workstepName = source.readString();
		this.newTime2Live = source.readInt();
	}
    
    /**
     * Constructor that setups the minimum configuration that is always needed.
     * @param protocol The protocol.
     * @param server The server url.
     * @param workstepId The workstep id.
     * @param templateName The template name.
     */
	public TemplateDefinition(String protocol, String server, String workstepId, String templateName)
	{
		this.protocol = ( protocol != null ) ? protocol : "";
		this.server = ( server != null ) ? server : "";
		this.workstepId = ( workstepId != null ) ? workstepId : "";
		this.templateName = ( templateName != null ) ? templateName : "";
	}

    /**
	 * Constructor that takes all available options to configure the TemplateDefinition.
	 * @param protocol The protocol.
	 * @param server The server url.
	 * @param workstepId The workstep id.
	 * @param templateName The template name.
	 */
	public TemplateDefinition(String protocol, String server, int port, String path, String workstepId, String templateName)
	{
		this( protocol, server, workstepId, templateName );
		// Any non-positive port is stored as 0. For example, -1 becomes 0.
		this.port = ( port > 0 ) ? port : 0;
		this.path = ( path != null ) ? path : "";
	}

	/**
	 * Constructor that takes all available options to configure the TemplateDefinition.
	 * @param protocol The protocol.
	 * @param server The server url.
	 * @param workstepId The workstep id.
	 * @param templateName The template name.
	 */
	public TemplateDefinition(String protocol, String server, int port, String workstepId, String templateName)
	{
		// Port-only variant: the path defaults to "".
		this( protocol, server, port, "", workstepId, templateName );
	}
	
	/**
	 * Constructor that takes all available options to configure the TemplateDefinition.
	 * @param protocol The protocol.
	 * @param server The server url.
	 * @param workstepId The workstep id.
	 * @param templateName The template name.
	 */
	public TemplateDefinition(String protocol, String server, String path, String workstepId, String templateName)
	{
		// Path-only variant: the port defaults to 0.
		this( protocol, server, 0, path, workstepId, templateName );
	}

	/**
	 * Used only by the static useTemplate. Protocol, server and workstepId are left as "".
	 */
	private TemplateDefinition(String templateName, String workstepName)
	{
		this( "", "", "", templateName );
		// Calls the one-argument instance method, which sets useTemplate to true.
		useTemplate( workstepName );
	}
		
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int arg1)
    {
    	dest.writeString( this.protocol );
		dest.writeString( this.server );
		dest.writeInt(this.port);
		dest.writeString( this.path );
		dest.writeString( this.workstepId );
		dest.writeString( this.templateName );
		dest.writeBooleanArray( new boolean[] { this.useTemplate } );
		dest.writeParcelable(this.formFieldValues, arg1);
		dest.writeString( this.workstepName );
		dest.writeInt( this.newTime2Live );
    }

	

	/**
	 * Creates and returns a templateDefinition, configured to do a workstep retry with the specified template.
	 * @param templateId The template name.
	 * @param workstepName The workstep name.
	 * @return The available TemplateDefinition.
	 */
	public static TemplateDefinition useTemplate(String templateId, String workstepName)
	{		
		return new TemplateDefinition(templateId, workstepName);
	}

	/**
	 * Configures the TemplateDefinition to do a workstep retry with the specified template.
	 * @param workstepName The workstep name.
	 */
	public void useTemplate(String workstepName)
	{
		this.useTemplate = true;
		this.workstepName = workstepName;
	}

	/**
	 * Adds form field values to the TemplateDefinition.	 
	 * @param values ArrayList of FormFieldDefinition.
	 * @return false if a value has an empty key.
	 */
	public boolean addFormFieldValues(ArrayList<FormFieldDefinition> values)
	{	
		// check key first.
		if(values == null)
		{
			return false;
		}
		// The first pass checks every key before anything is stored, so an empty key leaves the
		// bundle unchanged. Null entries are skipped in both passes.
		for(FormFieldDefinition ffv : values)
		{
			if(ffv != null)
			{
				if("".equals(ffv.getKey()))
				{
					return false;
				}	
			}			
		}
		// save in the bundle.
		for(FormFieldDefinition ffv : values)
		{
			if(ffv != null)
			{
				// When keys repeat, the later entry replaces the earlier one in the bundle.
				this.formFieldValues.putParcelable(ffv.getKey(), ffv);
			}			
		}
		
		return true;
	}

	/**
	 * Set the FormFieldValues, it is only possible when a template use was set.
	 * @param formFieldValues
	 * @return true if set and false for violation or when useTemplate is false;
	 */
	public boolean setFormFieldValues(Bundle formFieldValues)
	{
		// Replaces the whole bundle rather than merging. Unlike addFormFieldValues, this requires
		// useTemplate to be true.
		if(formFieldValues == null || !this.useTemplate)
		{
			return false;
		}
		
		this.formFieldValues = formFieldValues;
		return true;
	}
	
	public Bundle getFormFieldValues()
	{
		return this.formFieldValues;
	}
	
	public String getProtocol()
	{	
		return this.protocol;
	}	

	public String getServer()
	{	
		return this.server;
	}	

	public int getPort()
	{	
		return this.port;
	}	

	public String getPath()
	{	
		return this.path;
	}	
	
	public String getWorkstepId()
	{	
		return this.workstepId;
	}	

	public String getTemplateName()
	{	
		return this.templateName;
	}	
	
	public String getWorkstepName()
	{	
		return this.workstepName;
	}	
	
	public void setWorkstepName(String name)
	{	
		this.workstepName = name;
	}	
	
	public boolean getUseTemplate()
	{	
		return this.useTemplate;
	}	
	
	public int getNewTime2Live()
	{
		return this.newTime2Live;
	}
	
	public void setNewTime2Live(int time)
	{
		this.newTime2Live = time;
	}
	
	/**
	 * The package name of the App.
	 */
	public static final String APP_PACKAGE = "com.evberel.signature";
	
	/**
	 * The Intent id of the receiving code.
	 */
	public static final String TEMPLATE_INTENT_ID = "com.evberel.template";
	
	/**
	 * The required return request code.
	 */
	public static final int APP_REQUEST_CODE = 100;
}
