/*
 * Holds a photo's display name and file name, together with a loaded bitmap and its view, both
 * stored as plain Object.
 */
package com.jalvenor.BeiJingZhiWuYuan.Model;

import java.io.Serializable;

public class PhotoInfo implements Serializable {
	private String Name = null;
	private String FileName = null;
	/**
	 * Serialization writes these fields too, so anything stored here must itself be Serializable
	 * or writing the object fails.
	 */
	private Object BitMapObject = null;
	private Object ViewObject = null;
	/**
	 * @param name the Name to set
	 */
	public void setName(String name) {
		Name = name;
	}
	/**
	 * @return the Name
	 */
	public String getName() {
		return Name;
	}
	/**
	 * @param filename the fileName to set
	 */
	public void setFileName(String filename) {
		FileName = filename;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return FileName;
	}
	/**
	 * @return the bitMapObject
	 */
	public final Object getBitMapObject() {
		return BitMapObject;
	}
	/**
	 * @param v the bitMapObject to set
	 */
	public final void setBitMapObject(Object v) {
		this.BitMapObject = v;
	}
	/**
	 * @return the viewObject
	 */
	public final Object getViewObject() {
		return ViewObject;
	}
	/**
	 * @param v the viewObject to set
	 */
	public final void setViewObject(Object v) {
		this.ViewObject = v;
	}
}
