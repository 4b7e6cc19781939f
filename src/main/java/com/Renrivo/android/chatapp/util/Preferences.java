/*
 * Static helpers over the app's default SharedPreferences: typed getters that fall back to the
 * default on a read error, setters that ignore an empty key and commit at once, and a list of
 * favorite orders. Favorites are kept as a count key plus numbered slots prefix+0 up to
 * prefix+count-1, each holding JSON with a timestamp and an order array. getFavoriteOrders loads
 * the slots into a newest-first map, and the delete and save methods edit that map and write the
 * slots back in its order.
 */
package com.renrivo.android.chatapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {
	public static boolean exists(Context context, String strKey) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.contains(strKey);
	}

	/**
	 * A stored value of another type makes getString throw ClassCastException, and the catch turns
	 * that into the default; the int, long and boolean getters below work the same way.
	 */
	public static String getPreference(Context context, String strKey,
			String strDefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String strRet = strDefault;

		try {
			strRet = sp.getString(strKey, strDefault);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return strRet;
	}

	public static void removePreference(Context context, String strKey) {
		// An empty key writes nothing; a null key throws on this compareTo call. The other setters
		// share this check.
		if (strKey.compareTo("") == 0) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();

		editor.remove(strKey);
		// commit writes synchronously before returning, unlike apply.
		editor.commit();
	}

	/**
	 * Clears every key in the default preferences file, not only keys written through this class.
	 */
	public static void removeAllPreferences(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();

		editor.clear();
		editor.commit();
	}

	public static void setPreference(Context context, String strKey,
			String strVal) {
		if (strKey.compareTo("") == 0) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putString(strKey, strVal);
		editor.commit();
	}

	public static int getPreference(Context context, String strKey,
			int iDefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int iRet = iDefault;

		try {
			iRet = sp.getInt(strKey, iDefault);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iRet;
	}

	public static long getPreference(Context context, String strKey,
			long lDefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long lRet = lDefault;

		try {
			lRet = sp.getLong(strKey, lDefault);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return lRet;
	}

	public static void setPreference(Context context, String strKey,
			int iVal) {
		if (strKey.compareTo("") == 0) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putInt(strKey, iVal);
		editor.commit();
	}

	public static void setPreference(Context context, String strKey,
			long lVal) {
		if (strKey.compareTo("") == 0) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putLong(strKey, lVal);
		editor.commit();
	}

	public static boolean getPreference(Context context, String strKey,
			boolean bDefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bRet = bDefault;

		try {
			bRet = sp.getBoolean(strKey, bDefault);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bRet;
	}

	public static void setPreference(Context context, String strKey,
			boolean bVal) {
		if (strKey.compareTo("") == 0) {
			return;
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();
		editor.putBoolean(strKey, bVal);
		editor.commit();
	}

	/**
	 * Returns null when the count is zero, and also when any slot fails to read or parse, because
	 * one catch covers the whole loop. Two slots with the same timestamp collapse into one entry.
	 */
	public static SortedMap<Long, JSONArray> getFavoriteOrders(Context context, String strPrefix, String strCount) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int iCount = 0;

		try {
			iCount = sp.getInt(strCount, 0);
			if (iCount == 0) {
				return null;
			}

			// Reverse key order puts the largest, newest timestamp first, so firstKey is the
			// newest order and lastKey the oldest.
			SortedMap<Long, JSONArray> map = new TreeMap<Long,JSONArray>(Collections.reverseOrder());
			for (int i=0; i<iCount; i++) {
				String s = sp.getString(strPrefix+i, null);

				JSONObject o = new JSONObject(s);
				long lTimestamp = o.getLong("timestamp");
				JSONArray a = o.getJSONArray("order");
				map.put(lTimestamp, a);
			}

			return map;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Removes the favorite order that contains the given article and compacts the remaining slots;
	 * when nothing loads or nothing matches, only an empty commit happens.
	 */
	public static void deleteArticleFromFavoriteOrder(Context context, long articleID, String strPrefix, String strCount) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = sp.edit();

		// Find correct order
		SortedMap<Long, JSONArray> map = getFavoriteOrders(context, strPrefix, strCount);
		if (map == null) {
			return;
		}

		Set<Long> s = map.keySet();
        Collection<JSONArray> arrays = map.values();
        long lTimestamp = -1;
        int i = 0;
        // The match is a text search in the serialized order; the id must end at "," or "}", so
        // id 12 does not match 123. The loop keeps overwriting
        // lTimestamp, so if several orders match, the last one in newest-first order is removed.
        for (JSONArray a : arrays) {
        	try {

				JSONObject o = a.toJSONObject(a);
				if (o != null && o.toString().matches(".*\"ArticleID\":" + articleID + "[,}].*")) {
        			// Found the correct array
        			lTimestamp = (Long)s.toArray()[i];
        		}
        	} catch (JSONException e) {
                e.printStackTrace();
        	}
        	i++;
        }

        if (lTimestamp != -1) {
        	map.remove(lTimestamp);
        	// Now save the order again
			arrays = map.values();
		    i=0;
		    for (JSONArray a : arrays) {
		    	// The slots are rewritten from 0 in newest-first order over the now smaller map.
		    	long lCurrentTimestamp = (Long)map.keySet().toArray()[i];
		    	JSONObject a1 = new JSONObject();
		    	try {
		    		a1.put("order", map.get(lCurrentTimestamp));
		    		a1.put("timestamp", lCurrentTimestamp);
		    		// Save it to prefs
		    		editor.putString(strPrefix + i, a1.toString());
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	i++;
		    }
		    // Drop the now unused last slot
		    editor.putInt(strCount, map.size());
		    // For example, with three orders and one removed, slots 0 and 1 are rewritten, the
		    // count becomes 2 and slot 2 is deleted.
		    editor.remove(strPrefix + map.size());
        }
	    editor.commit();
	}

	/**
	 * When lTime is greater than zero, moves the stored order with that timestamp to the current
	 * time; otherwise saves order as a new favorite, appending while fewer than iMaxFavs exist and
	 * replacing the oldest after that.
	 */
	public static void setFavoriteOrder(Context context, JSONArray order, long lTime, String strPrefix, String strCount, int iMaxFavs) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int iCount = sp.getInt(strCount, 0);
		// The current time becomes the key of the new or refreshed order.
		long lTimestamp = System.currentTimeMillis();
		SharedPreferences.Editor editor = sp.edit();
		
		try {
			if (lTime > 0) {
				// Change the order's time
				SortedMap<Long, JSONArray> map = getFavoriteOrders(context, strPrefix, strCount);
				if (map == null) {
					return;
				}
				JSONArray a = map.get(lTime);
				map.remove(lTime);
				map.put(lTimestamp, a);
				
			    // The refreshed order has the newest timestamp, so rewriting the slots newest
			    // first puts it in slot 0.
			    for (int i=0; i<iCount; i++) {
			    	long lCurrentTimestamp = (Long)map.keySet().toArray()[i];
			    	JSONObject o = new JSONObject();
			    	o.put("order", map.get(lCurrentTimestamp));
			    	o.put("timestamp", lCurrentTimestamp);

			    	editor.putString(strPrefix+i, o.toString());
			    }
			} else {
				// New order, save it
				if (iCount < iMaxFavs) {
					JSONObject o = new JSONObject();
					o.put("order", order);
					o.put("timestamp", lTimestamp);

					editor.putInt(strCount, iCount+1);
					editor.putString(strPrefix+iCount, o.toString());
				} else {
					// Need to replace the oldest one
					// Get map
					SortedMap<Long, JSONArray> map = getFavoriteOrders(context, strPrefix, strCount);
					if (map == null) {
						return;
					}
					// lastKey is the smallest timestamp, the oldest order; the count key stays the
					// same because one entry is swapped for another.
					map.remove(map.lastKey());
					map.put(lTimestamp, order);
					
				    Collection<JSONArray> arrays = map.values();
				    int i=0;
				    for (JSONArray a : arrays) {
				    	// Stops after iMaxFavs slots or when the keys run out.
				    	if (i >= iMaxFavs || map.keySet().toArray().length <= i) {
				    		break;
				    	}
				    	long lCurrentTimestamp = (Long)map.keySet().toArray()[i];
				    	JSONObject o = new JSONObject();
				    	o.put("order", map.get(lCurrentTimestamp));
				    	o.put("timestamp", lCurrentTimestamp);

				    	editor.putString(strPrefix+i, o.toString());
				    	i++;
				    }
				}
			}
			
			// A JSONException jumps past this commit, so none of the pending edits are saved.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
