/*
 * Maps inflated layouts to their generated data-binding classes. layoutIdMap turns a layout
 * resource id into a case number from 1 to 7. getDataBinder then picks the binding class from that
 * number and the view's root tag, which tells portrait layout/ variants apart from landscape
 * layout-land/ ones. getLayoutId does the reverse lookup from a tag to a layout id, InnerBrLookup
 * turns binding variable ids back into names, and collectDependencies adds the base-adapters
 * mapper.
 */
package com.zendavel.videocall;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.zendavel.videocall.binding.ActivityCallingBinding;
import com.zendavel.videocall.binding.FragmentIncomingCallBinding;
import com.zendavel.videocall.binding.FragmentOutgoingCallBinding2;
import com.zendavel.videocall.binding.FragmentOutgoingPeekBinding2;
import com.zendavel.videocall.binding.FragmentPeekBindingImpl;
import com.zendavel.videocall.binding.FragmentPeekLandscapeBindingImpl;
import com.zendavel.videocall.binding.FragmentVideoCallBindingImpl;
import com.zendavel.videocall.binding.VideoCallFragmentBinding;
import com.zendavel.videocall.binding.ItemInviteBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class VideoCallDataBinderMapper extends DataBinderMapper {
  /**
   * SparseIntArray returns 0 for an unregistered layout id, and the id > 0 checks treat that as
   * not handled here.
   */
  private static final android.util.SparseIntArray
    layoutIdMap = new android.util.SparseIntArray(7);
  static {
    layoutIdMap.put(com.zendavel.videocall.LayoutIds.activity_calling, 1);
    layoutIdMap.put(com.zendavel.videocall.LayoutIds.fragment_incoming_call, 2);
    layoutIdMap.put(com.zendavel.videocall.LayoutIds.fragment_outgoing_call, 3);
    layoutIdMap.put(LayoutIds.fragment_outgoing_peek, 4);
    layoutIdMap.put(LayoutIds.fragment_peek, 5);
    layoutIdMap.put(LayoutIds.fragment_video_call, 6);
    layoutIdMap.put(LayoutIds.item_invite, 7);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The mappers returned here are extra lookups for layouts this class does not handle.
    result.add(new DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view,
      int layoutId) {
    // Returns null for a layout not in layoutIdMap. For a known layout, the tag must exactly match
    // one of its variant tags; otherwise an exception names the layout and the tag received.
    int id = layoutIdMap.get(layoutId);
    if(id > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(id) {
        case  1: {
          if ("layout/activity_calling_0".equals(tag)) {
            return new ActivityCallingBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_calling is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/fragment_incoming_call_0".equals(tag)) {
            return new FragmentIncomingCallBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_incoming_call is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/fragment_outgoing_call_0".equals(tag)) {
            return new FragmentOutgoingCallBinding2(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_outgoing_call is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/fragment_outgoing_peek_0".equals(tag)) {
            return new FragmentOutgoingPeekBinding2(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_outgoing_peek is invalid. Received: " + tag);
        }
        // fragment_peek has two variants: the tag layout/fragment_peek_0 gives the portrait
        // binding, and layout-land/fragment_peek_0 gives the landscape one.
        case  5: {
          if ("layout/fragment_peek_0".equals(tag)) {
            return new FragmentPeekBindingImpl(component, view);
          }
          else if ("layout-land/fragment_peek_0".equals(tag)) {
            return new FragmentPeekLandscapeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_peek is invalid. Received: " + tag);
        }
        // Here the landscape tag is checked first. The two tags are distinct, so the order does
        // not change the result.
        case  6: {
          if ("layout-land/fragment_video_call_0".equals(tag)) {
            return new VideoCallFragmentBinding(component, view);
          }
          else if ( "layout/fragment_video_call_0".equals(tag)) {
            return new FragmentVideoCallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_video_call is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/item_invite_0".equals(tag)) {
            return new ItemInviteBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_invite is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // For an array of root views, only the first view's tag is checked. A known layout whose first
    // view has no tag throws, and every other path returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int id = layoutIdMap.get(layoutId);
    if(id > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, meaning no layout. Both the portrait and landscape tags of
    // fragment_peek and fragment_video_call map to the same layout id.
    if (tag == null) {
      return 0;
    }
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An unknown id gives null, because SparseArray.get returns null for an absent key.
    return InnerBrLookup.sKeys.get(localId);
  }

  private static class InnerBrLookup {
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(3);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.contact, "contact");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * There are nine tags for seven layouts, because the two layouts with landscape variants have
     * two tags each.
     */
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(9);

    static {
      sKeys.put("layout/activity_calling_0", LayoutIds.activity_calling);
      sKeys.put("layout/fragment_incoming_call_0", LayoutIds.fragment_incoming_call);
      sKeys.put("layout/fragment_outgoing_call_0", LayoutIds.fragment_outgoing_call);
      sKeys.put("layout/fragment_outgoing_peek_0", LayoutIds.fragment_outgoing_peek);
      sKeys.put("layout/fragment_peek_0", LayoutIds.fragment_peek);
      sKeys.put("layout-land/fragment_peek_0", LayoutIds.fragment_peek);
      sKeys.put("layout/fragment_video_call_0", LayoutIds.fragment_video_call);
      sKeys.put("layout-land/fragment_video_call_0", LayoutIds.fragment_video_call);
      sKeys.put("layout/item_invite_0", LayoutIds.item_invite);
    }
  }
}
