package androidx.databinding;

import com.zendavel.afotalk.FragmentDataBinderMapper;

/**
 * The app's binder mapper, which DataBindingUtil looks up by this name: the mappers of the app's
 * layouts merged.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The app's own mapper; it lists the call module's mapper among its dependencies, and
    // addMapper adds those too.
    addMapper(new FragmentDataBinderMapper());
  }
}
