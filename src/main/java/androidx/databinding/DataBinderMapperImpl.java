package androidx.databinding;

import com.zendavel.videocall.VideoCallDataBinderMapper;

/**
 * The app's binder mapper, which DataBindingUtil looks up by this name: the mappers of the app's
 * layouts merged.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The app's own mapper, com.zendavel.afotalk.FragmentDataBinderMapper, is added here once it
    // is in the build; it lists the call module's mapper among its dependencies.
    addMapper(new VideoCallDataBinderMapper());
  }
}
