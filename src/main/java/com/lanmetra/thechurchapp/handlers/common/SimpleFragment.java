/*
 * Fragment that only inflates the layout whose resource ID is given in its arguments, built with
 * createBundle. It falls back to an empty layout when the arguments or the key are missing.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

public class SimpleFragment extends Fragment
{
	public static final String KEY_LAYOUT_ID = "layoutId";
	private static final int DEFAULT_LAYOUT_ID = R.layout.empty;
	
	public static Bundle createBundle(int layoutId)
	{
		Bundle args = new Bundle();
		args.putInt(KEY_LAYOUT_ID, layoutId);
		return args;
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	Bundle args = getArguments();
    	
		int layoutId = DEFAULT_LAYOUT_ID;
    	
		if (args != null)
		{
			layoutId = args.getInt(KEY_LAYOUT_ID, DEFAULT_LAYOUT_ID);
		}
    	
	    // Inflated without a parent, so the layout root's own layout parameters are not resolved
	    // against the container.
	    return inflater.inflate(layoutId, null);
    }	
   
}
