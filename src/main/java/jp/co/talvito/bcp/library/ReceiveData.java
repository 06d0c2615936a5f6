/*
 * Wraps a list of RecObject entries. The constructor and setter keep the caller's list itself, so
 * changes either side are shared. clone instead builds a new list of cloned entries, so clearing
 * or editing the copy leaves the source untouched.
 */
package jp.co.talvito.bcp.library;

import java.util.ArrayList;

public class ReceiveData implements Cloneable {
	private ArrayList<RecObject> mReceiveDataList;
	
	public ReceiveData(ArrayList<RecObject> receiveDataList) {
		mReceiveDataList = receiveDataList;
	}
	@Override
	public ReceiveData clone() 
	{
		try 
		{
			ReceiveData cloned = (ReceiveData)super.clone();
			cloned.mReceiveDataList = new ArrayList<RecObject>();
			for (RecObject data:this.mReceiveDataList) {
				cloned.mReceiveDataList.add(data.clone());
			}
			return cloned;
		} 
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		// Reached only if super.clone throws, which implementing Cloneable is meant to prevent.
		return null;
    }	
	
	public void ClearData() {
		if (mReceiveDataList != null) {
			mReceiveDataList.clear();
		}
	}
	public ArrayList<RecObject> getReceiveDataList() {
		return mReceiveDataList;
	}
	public void setReceiveDataList(ArrayList<RecObject> receiveDataList) {
		this.mReceiveDataList = receiveDataList;
	}
}
