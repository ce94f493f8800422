/*
 * Keeps the ordered set of PeerView tiles for a call and publishes it through LiveData. Map order
 * is display order, and the focused peer's audio flag is mirrored into audioLiveData and, negated,
 * into mutedLive. Adding a peer with a track, moveToFront and removePeer reorder the map or shift
 * focus, then refresh that audio value through updateFocusedAudio.
 */
package com.zendavel.videocall.ui.videocall

import timber.log.Timber
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

class PeerViewRegistry {
    /**
     * Insertion-ordered. A peer is moved to the front by removing it, copying the rest, clearing
     * the map and reinserting it first, since LinkedHashMap has no direct reorder.
     */
    private val peers = LinkedHashMap<String, PeerView>()
    val peersLiveData = MutableLiveData<LinkedHashMap<String, PeerView>>()
    val audioLiveData = MutableLiveData<Boolean>(true)
    private var focusedId = ""
        private set

    /**
     * Whether the focused peer's audio is off, the opposite of audioLiveData.
     */
    val mutedLive: LiveData<Boolean> = Transformations.map(audioLiveData) { !it }

    fun getFocusedId() = focusedId

    private fun updateFocusedAudio() {
        val focusedPeer = peers[focusedId]
        if (focusedPeer != null) {
            audioLiveData.setValue(focusedPeer.isAudioEnabled)
        }
    }

    fun addPeer(peer: PeerView) {
        Timber.d("add ${peer.id} ${peer.isTrackAttached}")
        // A peer with a track becomes first and focused. One without a track gets video disabled
        // and is appended, or keeps its old position if its id is already present.
        if (peer.isTrackAttached) {
            peers.remove(peer.id)
            val clone = peers.clone() as LinkedHashMap<String, PeerView>
            peers.clear()
            peers[peer.id] = peer
            peers.putAll(clone)
            focusedId = peer.id
        } else {
            peer.setVideoEnabled(false)
            peers[peer.id] = peer
        }
        // postValue delivers later on the main thread, unlike setValue in moveToFront; observers
        // receive this same map instance, not a copy.
        peersLiveData.postValue(peers)
        updateFocusedAudio()
    }

    fun getPeerCount() = peers.size
    fun getPeer(id: String) = peers[id]

    fun moveToFront(id: String) {
        Timber.d("moveToFront $id")
        if (focusedId != id) {
            // id must be registered, because the cast fails on a missing peer.
            val target = peers[id] as PeerView
            peers.remove(id)
            val clone = peers.clone() as LinkedHashMap<String, PeerView>
            peers.clear()
            peers[id] = target
            peers.putAll(clone)
            focusedId = id
            peersLiveData.setValue(peers)
            updateFocusedAudio()
        }
    }

    fun clearPeers() {
        for ((_, peer) in peers) {
            peer.release()
        }
        peers.clear()
    }

    fun removePeer(id: String) {
        Timber.d("remove $id")
        peers[id]?.release()
        peers.remove(id)
        // Focus moves to the first remaining peer. With none left, focusedId keeps the removed id
        // and audioLiveData keeps its last value.
        for ((mid, _) in peers) {
            focusedId = mid
            break
        }
        peersLiveData.postValue(peers)
        updateFocusedAudio()
    }

    fun updateSuspend(id: String, suspend: Boolean): Boolean {
        return peers[id]?.updateSuspendState(suspend) ?: false
    }

    fun setPeerAudio(id: String, enabled: Boolean) {
        Timber.d("toggleAudio $id $enabled")
        peers[id]?.setAudioEnabled(enabled)
        // Only a change to the focused peer reaches audioLiveData.
        if (id == focusedId) {
            updateFocusedAudio()
        }
    }

    fun setPeerVideo(id: String, enabled: Boolean) {
        Timber.d("toggleVideo $id $enabled")
        peers[id]?.setVideoEnabled(enabled)
    }
}
