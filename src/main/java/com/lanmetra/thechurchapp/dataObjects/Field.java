/*
 * Plain name/value pair read by Gson; OtherFieldsAdapter shows name over value.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * A named value shown among the other fields of an app's detail.
 */
public class Field
{
    @Expose
    public String name;

    @Expose
    public String value;
}
