/*
 * Builds the merged data-binding mapper, adding the app's LayoutBindingMapper when the class is
 * constructed.
 */
package androidx.databinding;

import com.lanmetra.thechurchapp.LayoutBindingMapper;

/**
 * The app's root mapper, as the data-binding compiler would generate it: it registers the app's
 * LayoutBindingMapper, which brings in the mappers it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new LayoutBindingMapper());
    }
}
