/*
 * Builds AlertDialogs whose button and item clicks are routed to overridable hook methods, so a
 * subclass supplies behavior by overriding negativeHandle, PositiveHandle or clickHandle instead
 * of writing listeners. Every builder uses the Context given to the protected constructor, so
 * instances come from subclasses or from this package. Each method returns the dialog without
 * showing it; the caller must call show.
 */
package com.valdalia.client.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

public class DialogBase {
	Context context;
	
	protected DialogBase(Context context)
	{
		this.context = context;
	}
	
	public AlertDialog createDialog(String title,String msg,String negativeText,String PositiveText)
	{
		
		 return new AlertDialog.Builder(context)
		.setTitle(title).setMessage(msg)
		.setNegativeButton(negativeText,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				negativeHandle(dialog,which);
			}
		}).setPositiveButton(PositiveText,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 PositiveHandle(dialog,which);
			}
		}).create();
		
		
	}
	
	public AlertDialog createAdapterDialog(String title,ListAdapter adapter)
	{
		
		// The index of the tapped row in the adapter arrives as position and is passed on to
		// clickHandle.
		return new AlertDialog.Builder(context).setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface arg0, int position) {
				clickHandle(arg0,position);
			}
		}).create();

	}
	
	public AlertDialog createSingleButtonDialog(String title,String msg,String negativeText)
	{
		 return new AlertDialog.Builder(context)
		.setTitle(title).setMessage(msg)
		.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				negativeHandle(dialog,which);
			}
		}
		).create();
		
	}
	
	/**
	 * Same two-button dialog, but the title, message and button labels are string resource ids
	 * that the builder resolves through the context.
	 */
	public AlertDialog createDialog(int title,int msg,int negativeText,int PositiveText)
	{
		
		 return new AlertDialog.Builder(context)
		.setTitle(title).setMessage(msg)
		.setNegativeButton(negativeText,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				negativeHandle(dialog,which);
			}
		}).setPositiveButton(PositiveText,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				 PositiveHandle(dialog,which);
			}
		}).create();
		
		
	}

	
	public  AlertDialog SingleChoiceDialog(String title,int itemsid,int checked)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		// checked is the index shown selected at first. Picking an item sends its index to
		// negativeHandle rather than clickHandle, then dismisses at once, so one tap both chooses
		// and closes.
		builder.setSingleChoiceItems(itemsid, checked,new DialogInterface.OnClickListener() 
		                                                {  
		                                                    public void onClick(DialogInterface dialog,   
		                                                            int which) {  
		                                                        negativeHandle(dialog,which);
		                                                        dialog.dismiss();  
		                                                    }
		                                                }) ;
		return  builder.create();  
	}
	/**
	 * The default hooks are empty, so a button on a subclass that does not override them simply
	 * closes the dialog.
	 */
	protected void negativeHandle(DialogInterface dialog,int which) {}

	protected void PositiveHandle(DialogInterface dialog,int which) {}
	
	protected void clickHandle(DialogInterface dialog,int which) {}

}
