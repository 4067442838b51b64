/*
 * Models one entry of a navigation drawer list. Each constructor takes one source object (a
 * workstep document, template, sync state, task or attachment) and derives from it an id, display
 * name, main icon, progress icon, required flag and a byte type code. The types are 0 for a
 * workstep, 1 for a template, 2 for a sync state, 3 for a task, 4 for an attachment and -1 for the
 * no-argument placeholder. The entry also keeps a reference to its source object for later lookup.
 * The placeholder constructors read the static AppContext.mResources, and the task constructor
 * reads the static WorkstepDocumentHandler.mWorkstepDocument, so both depend on that shared state
 * being set up.
 */
package com.evberel.ui;

import android.annotation.SuppressLint;

import com.evberel.enums.SigType;
import com.evberel.enums.SyncState;
import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

@SuppressLint("ParcelCreator")
public class NavigationDrawerItem
{
    private String id;
    private int icon;
    
    private String name;
    private int progressIcon;
    private boolean required;
    /**
     * Type code set by whichever constructor built the entry: 0 to 4 for the source kinds, or -1
     * for a placeholder unless a type is passed.
     */
    private byte type;
    private WorkstepSyncState syncState;
    private Template template;
    private WorkstepDocument workstep;
    private Attachment attachment;
    private Task task;

    public NavigationDrawerItem()
    {
        // Delegates with type -1, giving a placeholder with no source object.
        this((byte) -1);
    }

    public NavigationDrawerItem(byte type)
    {
        // Placeholder content: empty id, the rejected icon, the localized "no entries" label, and
        // -1 as the progress icon, the same value the task constructor leaves when it picks no
        // drawable.
        this("", R.drawable.ic_workstep_list_rejected, AppContext.mResources.getString(R.string.no_entries), -1, false,
                type);
    }

    public NavigationDrawerItem(String id, int icon, String name, int progressIcon, boolean required, byte type)
    {
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.progressIcon = progressIcon;
        this.required = required;
        this.type = type;
    }

    public NavigationDrawerItem(Attachment attachment, WorkstepDocument workstepDocument)
    {
        // The id comes from the attachment's document ID, and the type is 4. The owning workstep
        // is stored alongside the attachment.
        this(attachment.getDocID(), R.drawable.tab_attach, attachment.getFilenameForAttachmentList(), -1, false, (byte) 4);
        setAttachment(attachment);
        setWorkstep(workstepDocument);
    }

    /**
     * This constructor does not chain to another one, so workstep, template, syncState and
     * attachment stay null. mDisplayName must be non-null, because isEmpty() is called on it
     * before the fallback to getDefaultName().
     */
    public NavigationDrawerItem(Task task)
    {
        this.task = task;
        setId(task.mID);
        setName((task.mDisplayName.isEmpty()) ? task.getDefaultName() : task.mDisplayName);

        // -1 survives for any case that no branch assigns. For example, an uncompleted
        // AddPictureAnnotation task keeps progressId at -1.
        int imageId = -1;
        int progressId = -1;

        // If we have a fillform-group
        if (task.mType == TaskType.FillFormsGroup)
        {
            imageId = R.drawable.btn_task_fillforms;

            // A value of 0 or less gives undone, exactly 100 gives done, and anything else gives
            // in progress. For example, 40 is in progress, and so is 120, because only 100 counts
            // as done.
            if (task.getFinishPercentage() <= 0)
            {
                progressId = R.drawable.btn_task_fillforms_undone;
            }
            else if (task.getFinishPercentage() == 100)
            {
                progressId = R.drawable.btn_task_fillforms_done;
            }
            else
            {
                progressId = R.drawable.btn_task_fillforms_inprogress;
            }
        }
        // If we have a signing task
        else if (task.mType == TaskType.SignField)
        {
            imageId = R.drawable.btn_task_sign;
            if (task.isCompleted())
            {
                progressId = R.drawable.btn_task_ok;
            }
            else
            {
                SignatureRectangle correspondingSignatureRectangle = null;

                // A null static handler document or a null rectangle list throws inside the loop,
                // and the catch below turns that into the transparent icon.
                try
                {
                    // try to find the corresponding signature rectangle;
                    // any failure here falls back to the transparent icon.
                    for (SignatureRectangle signatureRectangle : WorkstepDocumentHandler.mWorkstepDocument.mRects)
                    {
                        // Rectangles are matched by id, and the break keeps the first match.
                        if (task.mID.equals(signatureRectangle.mId))
                        {
                            correspondingSignatureRectangle = signatureRectangle;
                            break;
                        }
                    }
                    // Only a matching rectangle whose signature type is transactioncode gets the
                    // send icon. No match, or any other signature type, gives the transparent
                    // icon.
                    progressId = ((correspondingSignatureRectangle != null) && (correspondingSignatureRectangle.getSigType() == SigType.transactioncode)) ? R.drawable.ic_action_send_now
                            : R.drawable.icon_transparent;
                }
                catch (Exception e)
                {
                    progressId = R.drawable.icon_transparent;
                }
            }

        }

        else if (task.mType == TaskType.AddPictureAnnotation)
        {
            imageId = R.drawable.btn_task_picture_annotation;
            if (task.isCompleted())
            {
                progressId = R.drawable.btn_task_ok;
            }
        }

        else
        {
            // A task type not listed here keeps imageId at -1 but still gets the ok progress icon
            // once completed.
            if (task.mType == TaskType.AddAttachment)
            {
                imageId = R.drawable.btn_task_attachment;
            }
            else if (task.mType == TaskType.AppendPages)
            {
                imageId = R.drawable.btn_task_append;
            }
            else if (task.mType == TaskType.ConfirmReading)
            {
                imageId = R.drawable.btn_task_confirm_read;
            }

            if (task.isCompleted())
            {
                progressId = R.drawable.btn_task_ok;
            }
        }

        setIcon(imageId);
        setProgressIcon(progressId);
        setRequired(task.mIsRequired);
        // The task type code is assigned last, after all icons are resolved.
        setType((byte) 3);
    }

    public NavigationDrawerItem(WorkstepDocument workstepDocument)
    {
        // A workstep always shows the finished progress icon and a transparent main icon. The
        // workstep name is used unless a label overrides it below.
        this(workstepDocument.getWorkstepId(), R.drawable.icon_transparent, workstepDocument.mWorkstepName, R.drawable.ic_workstep_list_finished, false,
                (byte) 0);
        setWorkstep(workstepDocument);

        //check for workstep label
        if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mWorkstepLabel != null
                && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equals("") && !workstepDocument.mWorkstepInfo.mWorkstepLabel.equals(" ")) {
            setName(workstepDocument.mWorkstepInfo.mWorkstepLabel);
        }
    }

    public NavigationDrawerItem(Template template)
    {
        // A template is keyed by its original workstep id and has no progress icon (-1).
        this(template.getOriginalWorkstepId(), R.drawable.icon_transparent, template.getName(), -1, false, (byte) 1);
        setTemplate(template);
    }
    
    public NavigationDrawerItem(WorkstepSyncState syncState)
    {
        // The sync state's progress value is passed straight through as the progress icon. The
        // main icon starts transparent and is replaced below for the listed states.
        this(syncState.getSyncStateId(), R.drawable.icon_transparent, syncState.getTitle(), syncState.getProgress(), false, (byte) 2);
        setWorkstep(syncState.getWorkstepDocument());
        setSyncState(syncState);
        
        // A state matching none of these branches keeps the transparent icon.
        if (syncState.getSyncState() == SyncState.error)
        {
            setIcon(R.drawable.btn_sync_state_error);
        }
        else if (syncState.getSyncState() == SyncState.unsynced)
        {
            setIcon(R.drawable.btn_sync_state_unsynced);
        }
        else if (syncState.getSyncState() == SyncState.downloading ||
                 syncState.getSyncState() == SyncState.loadingImages)
        {
            setIcon(R.drawable.btn_sync_more);
        }
        else if (syncState.getSyncState() == SyncState.syncing)
        {
            setIcon(R.drawable.btn_sync_state_ok);
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getIcon()
    {
        return icon;
    }

    public void setIcon(int icon)
    {
        this.icon = icon;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getProgressIcon()
    {
        return progressIcon;
    }

    public void setProgressIcon(int progressIcon)
    {
        this.progressIcon = progressIcon;
    }

    public byte getType()
    {
        return this.type;
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    @Override
    public String toString()
    {
        // For id "a1", name "Doc" and type 3, this yields "ID: a1\nName: Doc (Type: 3)".
        return "ID: " + getId() + "\nName: " + getName() + " (Type: " + getType() + ")";
    }

    public WorkstepDocument getWorkstep()
    {
        return workstep;
    }

    public void setWorkstep(WorkstepDocument workstep)
    {
        this.workstep = workstep;
    }
    
    public WorkstepSyncState getSyncState()
    {
        return syncState;
    }

    public void setSyncState(WorkstepSyncState syncState)
    {
        this.syncState = syncState;
    }

    public Template getTemplate()
    {
        return template;
    }

    public void setTemplate(Template template)
    {
        this.template = template;
    }

    public Attachment getAttachment()
    {
        return attachment;
    }

    public void setAttachment(Attachment attachment)
    {
        this.attachment = attachment;
    }
    
    public Task getTask()
    {
        return this.task;
    }
}
