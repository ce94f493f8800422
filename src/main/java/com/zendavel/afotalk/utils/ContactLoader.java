/*
 * Builds a map of contacts keyed by device id for the own device, its member devices and a
 * partner, by chaining asynchronous lookups. loadContacts seeds the map with a contact made from
 * app preferences. fetchLocalContact then adds the stored afobot device, loadPartnerContacts
 * merges the stored member records, and resolvePartner asks the server only when the partner is
 * still missing. One map instance is passed down the chain and filled in place, and each step
 * passes it on whether its lookup succeeds or fails. Repository results are observed on the main
 * thread.
 */
package com.zendavel.afotalk.utils;

import timber.log.Timber;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zendavel.afotalk.RepositoryProvider;
import com.zendavel.afotalk.data.source.local.device.AfobotDeviceInfo;
import com.zendavel.afotalk.data.source.local.device.AfotalkDeviceInfo;
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResponse;
import com.zendavel.afotalk.data.source.remote.models.SearchDeviceResult;
import com.zendavel.videocall.data.AvatarData;
import com.zendavel.videocall.data.Avatars;
import com.zendavel.videocall.data.Contact;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactLoader {

    /**
     * Receives the finished map; because the chain always starts with an observed repository
     * query, this runs on the main thread.
     */
    public interface ContactsCallback {
        void onContactsLoaded(Map<String, Contact> contacts);
    }

    /**
     * Internal step hook with the same shape as ContactsCallback, used to chain one lookup to the
     * next.
     */
    private interface PartnerCallback {
        void onContactsLoaded(Map<String, Contact> contacts);
    }

    /**
     * Created by getInstance; only the context from the first call is kept in appContext and used
     * for every later load.
     */
    private static ContactLoader instance;
    private Context appContext;

    /**
     * Resolve the partner from the loaded contacts, or query it from the server if missing.
     */
    private void resolvePartner(final Context context, final String partnerId,
                                final Map<String, Contact> contacts,
                                final PartnerCallback callback) {
        // The key test sees whatever keys earlier steps used: contact ids for preferences and
        // members, and selfId for the stored device.
        if(contacts.containsKey(partnerId)) {
            Timber.d("Found it in db.");
            callback.onContactsLoaded(contacts);
        } else {
            Timber.d("query partner from server.");
            // The server result is stored under partnerId itself, so the same id will be found by
            // a later containsKey check.
            fetchServerContact(context, partnerId,  contacts, callback);
        }
    }

    public static ContactLoader getInstance(Context context) {
        // Checked once without the lock for the fast path and again inside it, so two racing first
        // calls do not both construct an instance.
        if (instance == null) {
            synchronized (ContactLoader.class) {
                if (instance == null) {
                    instance = new ContactLoader(context);
                }
            }
        }
        return instance;
    }

    private ContactLoader(Context context) {
        appContext = context;
    }

    /**
     * Convert AfobotDeviceInfo, AfotalkDeviceInfo, or SearchDeviceResponse to contact.
     */
    private Contact toContact(Object obj) {
        // Stays null only when a search response has no results; fetchServerContact checks for
        // that before storing.
        Contact contact = null;
        if (obj instanceof AfobotDeviceInfo) {
            AfobotDeviceInfo afobotDeviceInfo = (AfobotDeviceInfo) obj;
            Avatars currentPartnerAvatars = null;
            // Avatars are filled only when both the global and the cn url are non-empty; if either
            // is missing, both regions get six empty strings. The one url is repeated in the first
            // three slots and the last three stay empty.
            if (!TextUtils.isEmpty(afobotDeviceInfo.getAvatarGlobal()) && !TextUtils.isEmpty(afobotDeviceInfo.getAvatarCn())) {
                currentPartnerAvatars = new Avatars(
                    new AvatarData(afobotDeviceInfo.getAvatarGlobal(), afobotDeviceInfo.getAvatarGlobal(), afobotDeviceInfo.getAvatarGlobal(), "", "", ""),
                    new AvatarData(afobotDeviceInfo.getAvatarCn(), afobotDeviceInfo.getAvatarCn(), afobotDeviceInfo.getAvatarCn(), "", "", "")
                );
            } else {
                currentPartnerAvatars = new Avatars(
                    new AvatarData("", "", "", "", "", ""),
                    new AvatarData("", "", "", "", "", "")
                );
            }
            // Stored afobot records carry no role, status or timestamps, so those arguments are
            // empty strings; the argument order matches the afotalk branch below.
            contact = new Contact(
                afobotDeviceInfo.getDeviceId(),
                "",
                afobotDeviceInfo.getDisplayName(),
                afobotDeviceInfo.getDeviceCode(),
                "",
                "",
                "",
                afobotDeviceInfo.getDeviceType(),
                afobotDeviceInfo.getModelName(),
                currentPartnerAvatars
            );
        } else if (obj instanceof AfotalkDeviceInfo) {
            AfotalkDeviceInfo afotalkDeviceInfo = (AfotalkDeviceInfo) obj;
            Avatars currentPartnerAvatars = null;
            if (!TextUtils.isEmpty(afotalkDeviceInfo.getAvatarGlobal()) && !TextUtils.isEmpty(afotalkDeviceInfo.getAvatarCn())) {
                currentPartnerAvatars = new Avatars(
                    new AvatarData(afotalkDeviceInfo.getAvatarGlobal(), afotalkDeviceInfo.getAvatarGlobal(), afotalkDeviceInfo.getAvatarGlobal(), "", "", ""),
                    new AvatarData(afotalkDeviceInfo.getAvatarCn(), afotalkDeviceInfo.getAvatarCn(), afotalkDeviceInfo.getAvatarCn(), "", "", "")
                );
            } else {
                currentPartnerAvatars = new Avatars(
                    new AvatarData("", "", "", "", "", ""),
                    new AvatarData("", "", "", "", "", "")
                );
            }
            // Afotalk member records are the only source here that fills role, status and the
            // created and updated times.
            contact = new Contact(
                    afotalkDeviceInfo.getDeviceId(),
                    afotalkDeviceInfo.getRole(),
                    afotalkDeviceInfo.getDisplayName(),
                    afotalkDeviceInfo.getDeviceCode(),
                    afotalkDeviceInfo.getStatus(),
                    afotalkDeviceInfo.getCreatedAt(),
                    afotalkDeviceInfo.getUpdatedAt(),
                    afotalkDeviceInfo.getDeviceType(),
                    afotalkDeviceInfo.getModelName(),
                    currentPartnerAvatars
            );
        } else if (obj instanceof SearchDeviceResponse) {
            SearchDeviceResponse resp = (SearchDeviceResponse) obj;
            // Only the first search hit is used; an empty result list leaves contact null and
            // nothing is added to the map.
            if(resp.getResult().size() > 0) {
                SearchDeviceResult result = resp.getResult().get(0);
                Avatars currentPartnerAvatars = null;
                // Here the regions are tested for null objects rather than empty strings, and each
                // region supplies separate small, medium and icon urls.
                if (result.getAvatars().getGlobal() != null && result.getAvatars().getCn() != null) {
                    currentPartnerAvatars = new Avatars(
                            new AvatarData(
                                    result.getAvatars().getGlobal().getSmall(),
                                    result.getAvatars().getGlobal().getMedium(),
                                    result.getAvatars().getGlobal().getIcon(),
                                    "",
                                    "",
                                    ""
                            ),
                            new AvatarData(
                                    result.getAvatars().getCn().getSmall(),
                                    result.getAvatars().getCn().getMedium(),
                                    result.getAvatars().getCn().getIcon(),
                                    "",
                                    "",
                                    ""
                            )
                    );
                } else {
                    currentPartnerAvatars = new Avatars(
                            new AvatarData("", "", "", "", "", ""),
                            new AvatarData("", "", "", "", "", "")
                    );
                }
                contact = new Contact(
                        result.getDeviceId(),
                        "",
                        result.getInfo().getDisplayName(),
                        result.getDeviceCode(),
                        "",
                        "",
                        "",
                        result.getInfo().getDeviceType(),
                        result.getInfo().getModelName(),
                        currentPartnerAvatars
                );
            }else{
                Timber.e("Not found the device from server.");
            }
        } else {
            Timber.e("Must not happen!");
            // Any other input type still yields a non-null contact with every field empty.
            contact = new Contact(
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    new Avatars(
                            new AvatarData("", "", "", "", "", ""),
                            new AvatarData("", "", "", "", "", "")
                    )
            );
        }
        return contact;
    }

    /**
     * Fetch the afotalk devices of the given id from the repository.
     * The empty map is called back at once when the id is null or empty.
     */
    private void fetchLocalContacts(Context context, String id, final PartnerCallback callback) {

        // A fresh map separate from the chain's map; loadPartnerContacts copies its entries
        // across.
        final Map<String, Contact> contacts = new HashMap<>();

        // Passes on the empty map without a query, so the chain begun by loadContacts continues.
        if (id == null || id.isEmpty()) {
            callback.onContactsLoaded(contacts);
            return;
        }

        // The query runs on an io thread and its result is observed on the main thread.
        RepositoryProvider.createRepository(context.getApplicationContext()).getAfobotMembers(false, id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<AfotalkDeviceInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(List<AfotalkDeviceInfo> data) {
                        for (AfotalkDeviceInfo info : data) {
                            Contact contact = toContact(info);
                            // Keyed by each contact's own id, so if two records share an id, only
                            // the last one kept.
                            contacts.put(contact.getId(), contact);
                        }
                        callback.onContactsLoaded(contacts);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed query is swallowed and the empty map is passed on, so the chain
                        // still reaches the caller.
                        callback.onContactsLoaded(contacts);
                    }
                });
    }

    private void loadPartnerContacts(final Context context,
                                     final String id,
                                     final String partnerId,
                                     final Map<String, Contact> contacts,
                                     final PartnerCallback callback) {

        // Loads records for id into a temporary map, copies them into the shared map, replacing
        // any entry with the same id, then lets resolvePartner decide whether the server is
        // needed.
        fetchLocalContacts(context, id, new PartnerCallback() {
            @Override
            public void onContactsLoaded(Map<String, Contact> tmpContacts) {
                for(Map.Entry<String, Contact> entry: tmpContacts.entrySet()) {
                    Contact c = entry.getValue();
                    contacts.put(c.getId(), c);
                }
                resolvePartner(context, partnerId, contacts, callback);
            }
        });
    }

    /**
     * Fetch the afobot device of the given id from the repository.
     */
    private void fetchLocalContact(final Context context,
                                   final String selfId,
                                   final String partnerId,
                                   final Map<String, Contact> contacts,
                                   final PartnerCallback callback) {
        // On success the record goes in under selfId, replacing a preferences contact whose id
        // equals selfId; on error the map is passed on unchanged.
        RepositoryProvider.createRepository(context.getApplicationContext())
                .getAfobotDeviceInfo(selfId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<AfobotDeviceInfo>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(AfobotDeviceInfo info) {
                        Contact contact = toContact(info);
                        contacts.put(selfId, contact);
                        callback.onContactsLoaded(contacts);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e("Not found in db");
                        callback.onContactsLoaded(contacts);
                    }
                });
    }

    /**
     * Search the device from the server.
     */
    private void fetchServerContact(final Context context,
                                    final String id,
                                    final Map<String, Contact> contacts,
                                    final PartnerCallback callback) {
        // Only a successful search with at least one hit adds an entry; errors and empty results
        // pass the map on as is.
        RepositoryProvider.createRepository(context.getApplicationContext()).getDeviceInfoById(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<SearchDeviceResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(SearchDeviceResponse data) {
                        Contact contact = toContact(data);
                        if (contact != null) {
                            contacts.put(id, contact);
                        }
                        callback.onContactsLoaded(contacts);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onContactsLoaded(contacts);
                    }
                });
    }

    public void loadContacts(final String selfId, final String partnerId, final ContactsCallback callback) {
        // One map shared by every step; the callback parameters below all receive this same
        // object.
        final Map<String, Contact> contacts = new HashMap<>();

        // The own contact from preferences is put in first, before any asynchronous work starts.
        Contact selfContact = getSelfContact(appContext);
        if (selfContact != null) {
            contacts.put(selfContact.getId(), selfContact);
        }

        fetchLocalContact(appContext, selfId, partnerId, contacts, new PartnerCallback() {
            @Override
            public void onContactsLoaded(Map<String, Contact> contacts) {
                // selfId is the lookup id for the member records, so they are merged before the
                // partner is resolved.
                loadPartnerContacts(appContext, selfId, partnerId, contacts, new PartnerCallback() {
                    @Override
                    public void onContactsLoaded(Map<String, Contact> contacts) {
                        callback.onContactsLoaded(contacts);
                    }
                });
            }
        });
    }

    /**
     * Get Contact Object of self device
     */
    public Contact getSelfContact(Context context){
        // When AppPreferences.obtain gives null, no self contact is built and null is returned.
        AppPreferences appPreferences = AppPreferences.obtain(context);
        if(appPreferences != null){
            // Only the second slot is set, the slot that search results fill with their medium
            // url; global comes first and cn second, as in toContact.
            AvatarData smallAvatarData = new AvatarData(
                    "", appPreferences.getUserAvatarGlobal(), "", "", "", "");
            AvatarData largeAvatarData = new AvatarData(
                    "", appPreferences.getUserAvatarCn(), "", "", "", "");
            Avatars currentPartnerAvatars = new Avatars(smallAvatarData,largeAvatarData);

            // The device type is fixed to "AFOTALK" and the model is this phone's Build.MODEL;
            // role, status and timestamps stay empty.
            Contact selfContact = new Contact(
                appPreferences.getUserDeviceId(),
                "",
                appPreferences.getUserDisplayName(),
                appPreferences.getUserDeviceCode(),
                "",
                "",
                "",
                "AFOTALK",
                Build.MODEL,
                    currentPartnerAvatars);
            return selfContact;
        }
        return null;
    }

}
