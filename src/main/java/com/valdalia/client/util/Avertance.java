/*
 * Maps a coordinate pair back through a gridded correction table. Points outside a fixed box are
 * returned unchanged. Otherwise ten rounds refine a guess, each round bilinearly interpolating the
 * four table corners around the current guess. Corner values come from the app's DBAdapter and are
 * cached per call by grid id. If any corner is missing, the whole result comes from Geocoders
 * instead.
 */
package com.valdalia.client.util;

import com.valdalia.client.activity.ValdaliaApp;
import com.valdalia.client.beans.Position;
import com.valdalia.client.net.Geocoders;

import java.util.HashMap;

public class Avertance {
	ValdaliaApp app;
	
	public Avertance(ValdaliaApp app) {
		this.app=app;
	}
	public double[] avertance(double xwgs, double ywgs) {
		HashMap<Integer,Double> tablex=new HashMap<Integer,Double>();
		HashMap<Integer,Double> tabley=new HashMap<Integer,Double>();
		// try to reverse mapping

		if(((xwgs<72.0)||(xwgs>137.9))||((ywgs<10.0)||(ywgs>54.9))){
            // Inputs outside this box are returned as given, without any table or Geocoders
            // lookup.
            double [] ds={xwgs,ywgs};
			return ds;
		}

		double ymar=0.0f,xmar=0.0f;

		double xtry=xwgs,ytry=ywgs;
		double offsetx,offsety;
		for (int k=0;k<10;k++){
			// Cells are 0.1 wide. For xtry 116.45, i is 444, and t below works out to 0.5.
			int i=(int)((xtry-72.0)*10);
			int j=(int)((ytry-10.0)*10);


			//locate around points (i,j),(i+1,j),(i+1,j+1) and (i,j+1)
			
			double x1, y1, x2, y2, x3, y3, x4, y4;
			// x4,y4-----x3,y3
			//  ----------
			//  x1,y1-----x2, y2+1
			
			// 位置1
			int id1 = GetID(i,j);
			// A corner read in an earlier round is reused from the maps. A corner the database
			// lacks abandons the table and asks Geocoders with the original input.
			if (!tablex.containsKey(id1)
					|| !tabley.containsKey(id1)) {
				double[] xy = getTableValue(i, j);
				if (xy == null)
					return AvertanceByHttp(xwgs, ywgs);
				x1 = xy[0];
				y1 = xy[1];
				tablex.put(id1, x1);
				tabley.put(id1, y1);
			} else {
				x1 = tablex.get(id1);
				y1 = tabley.get(id1);
			}
			// 位置2
			int id2 = GetID(i + 1, j);
			if (!tablex.containsKey(id2)
					|| !tabley.containsKey(id2)) {
				double[] xy = getTableValue(i + 1, j);
				if (xy == null)
					return AvertanceByHttp(xwgs, ywgs);
				x2 = xy[0];
				y2 = xy[1];
				tablex.put(id2, x2);
				tabley.put(id2, y2);
			} else {
				x2 = tablex.get(id2);
				y2 = tabley.get(id2);
			}
			// 位置3
			int id3 = GetID(i + 1, j + 1);
			if (!tablex.containsKey(id3)
					|| !tabley.containsKey(id3)) {
				double[] xy = getTableValue(i + 1, j + 1);
				if (xy == null)
					return AvertanceByHttp(xwgs, ywgs);
				x3 = xy[0];
				y3 = xy[1];
				tablex.put(id3, x3);
				tabley.put(id3, y3);
			} else {
				x3 = tablex.get(id3);
				y3 = tabley.get(id3);
			}
			int id4 = GetID(i, j + 1);
			if (!tablex.containsKey(id4)
					|| !tabley.containsKey(id4)) {
				double[] xy = getTableValue(i, j + 1);
				if (xy == null)
					return AvertanceByHttp(xwgs, ywgs);
				x4 = xy[0];
				y4 = xy[1];
				tablex.put(id4, x4);
				tabley.put(id4, y4);
			} else {
				x4 = tablex.get(id4);
				y4 = tabley.get(id4);
			}
			
			double t=(xtry-72.0-0.1*i)*10;
			double u=(ytry-10.0-0.1*j)*10;
			// The bilinear blend of the four corner values at (t, u), minus the guess itself,
			// gives the table's offset at the current guess.
			offsetx=(1-t)*(1-u)*x1+(1-u)*t*x2+t*u*x3+(1-t)*u*x4-xtry;
			offsety=(1-t)*(1-u)*y1+(1-u)*t*y2+t*u*y3+(1-t)*u*y4-ytry;
			// The next guess averages the old guess with the input plus that offset. After the
			// tenth round, the last guess is what gets returned.
			xtry=(xtry+xwgs+offsetx)/2.0;
			ytry=(ytry+ywgs+offsety)/2.0;

			xmar=xtry;
			ymar=ytry;

		}
		double [] ds={xmar,ymar};
		return ds;
	}

	// get table value with index
	private double[] getTableValue(int i, int j) {
		
		int index = GetID(i, j);
		
		// With integer division, this is true only for an index of -2 or lower, which gets a zero
		// pair instead of a database read.
		if ((index / 2 + 1) < 1)
			return new double[2];

		DBAdapter db=app.getDBAdapter();
		// A missing DBAdapter returns null, which sends avertance to the Geocoders path.
		if (db == null)
			return null;
		return db.getDictionary(index);
	}
	
	
	private int GetID(int i, int j) {
		// The id is row-major: i=3 and j=2 give 2*660+3=1323.
		return j * 660 + i;
	}

	/** Use external service to avertent */
	private double[] AvertanceByHttp(double x, double y) {

		Geocoders coder = new Geocoders(app);
		Position pos = new Position();
		pos.setLon((float) x);
		pos.setLat((float) y);
		// Accuracy is fixed at 50. If offset returns null, avertance returns null as well.
		pos.setAccuracy((short) 50);

		Position rLoc = coder.offset(pos);

		if (rLoc == null)
			return null;
		else
			return new double[] { rLoc.getLon(), rLoc.getLat() };
	}

}
