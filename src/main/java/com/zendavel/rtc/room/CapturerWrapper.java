/*
 * Adapts a WebRTC VideoCapturer to the VideoCapturerSource interface, passing initialize, start,
 * stop and format changes straight through and always reporting that it is not a screencast.
 * dispose stops capture, releases the capturer and clears the reference, so a second dispose does
 * nothing.
 */
package com.zendavel.rtc.room;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

class CapturerWrapper implements VideoCapturerSource {
     private VideoCapturer _capturer;
     CapturerWrapper(VideoCapturer capturer) {
          _capturer = capturer;
     }
     VideoCapturer getCapturer() {
          return _capturer;
     }
     @Override
     public boolean isScreencast() { return false; }
     @Override
     public void dispose() {
          if( _capturer != null ) {
               try {
                    _capturer.stopCapture();
               }
               catch (InterruptedException e) {
                    throw new RuntimeException(e);
               }
               _capturer.dispose();
               _capturer = null;
          }
     }
     @Override
     public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                            CapturerObserver capturerObserver) {
          _capturer.initialize(surfaceTextureHelper, applicationContext, capturerObserver);
     }
     @Override
     public void startCapture(int width, int height, int fram) {
          _capturer.startCapture(width, height, fram);
     }
     @Override
     public void stopCapture() throws InterruptedException {
          _capturer.stopCapture();
     }
     @Override
     public void changeCaptureFormat(int width, int height, int fram){
          _capturer.changeCaptureFormat(width, height, fram);
     }
}
