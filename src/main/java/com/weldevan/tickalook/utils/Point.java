/*
 * Serializable pair of float coordinates, built either from an Android PointF or from two floats.
 */
package com.weldevan.tickalook.utils;

import android.graphics.PointF;

import java.io.Serializable;

public class Point implements Serializable{
	private static final long serialVersionUID = 1L;
	public float x;
	public float y;
	
	public Point(PointF p) {
		this.x = p.x;
		this.y = p.y;
	}

	public Point(float x,float y) {
		this.x = x;
		this.y = y;
	}
}
