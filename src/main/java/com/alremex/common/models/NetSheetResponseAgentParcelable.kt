/*
 * Wraps a NetSheetResponse.Agent so it can cross an Android Parcel, writing its four string fields
 * and rebuilding them on the other side. The companion write and read are also called by the
 * Header wrapper. Both take an IdentityCollection, so an agent already seen in the same pass is
 * written, and later resolved, as only its integer id. Fields are reached through InjectionUtil by
 * name, so the names and the order phone, name, company, email must match between write and read.
 */
package com.alremex.common.models

import android.os.Parcel
import android.os.Parcelable
import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `NetSheetResponse$Agent$$Parcelable`(private var agent: NetSheetResponse.Agent?): Parcelable, ParcelWrapper<NetSheetResponse.Agent> {

    override fun getParcel(): NetSheetResponse.Agent? {
        return agent
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A fresh IdentityCollection for each top-level write means ids are shared only within
        // this one parcel.
        `NetSheetResponse$Agent$$Parcelable`.write(agent, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmStatic
        fun write(`object`: NetSheetResponse.Agent?, out: Parcel, flags: Int, identityCollection: IdentityCollection) {
            // getKey gives -1 for an object not yet recorded. A known object writes only its id,
            // so a shared instance is stored once.
            var __nextId = identityCollection.getKey(`object`)
            if (__nextId != -1) {
                out.writeInt(__nextId)
            } else {
                // put records the object and returns its id. The id is written before the fields
                // so read can register the new instance under the same number.
                __nextId = identityCollection.put(`object`)
                out.writeInt(__nextId)
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Agent::class.java, `object`, "phone"))
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Agent::class.java, `object`, "name"))
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Agent::class.java, `object`, "company"))
                out.writeString(InjectionUtil.getField(String::class.java, NetSheetResponse.Agent::class.java, `object`, "email"))
            }
        }

        @JvmStatic
        fun read(`in`: Parcel, identityCollection: IdentityCollection): NetSheetResponse.Agent {
            val nextId = `in`.readInt()
            return if (identityCollection.containsKey(nextId)) {
                // An id that is reserved but not yet bound to an object cannot be handed back, so
                // reading stops with an exception.
                if (identityCollection.isReserved(nextId)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                } else {
                    identityCollection.get(nextId) as NetSheetResponse.Agent
                }
            } else {
                // The reserved slot is filled with the new agent before its fields are read, so
                // the instance is already present in the collection.
                val __id = identityCollection.reserve()
                val agent = NetSheetResponse.Agent()
                identityCollection.put(__id, agent)
                InjectionUtil.setField(NetSheetResponse.Agent::class.java, agent, "phone", `in`.readString())
                InjectionUtil.setField(NetSheetResponse.Agent::class.java, agent, "name", `in`.readString())
                InjectionUtil.setField(NetSheetResponse.Agent::class.java, agent, "company", `in`.readString())
                InjectionUtil.setField(NetSheetResponse.Agent::class.java, agent, "email", `in`.readString())
                // The agent is also stored under the id read from the stream, which is the key any
                // later back-reference in the same parcel carries.
                identityCollection.put(nextId, agent)
                agent
            }
        }

        @JvmField val CREATOR: Parcelable.Creator<`NetSheetResponse$Agent$$Parcelable`> = object : Parcelable.Creator<`NetSheetResponse$Agent$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `NetSheetResponse$Agent$$Parcelable` {
                // Each unparcel starts with an empty IdentityCollection, matching the fresh one
                // used in writeToParcel.
                return `NetSheetResponse$Agent$$Parcelable`(`NetSheetResponse$Agent$$Parcelable`.read(parcel, IdentityCollection()))
            }

            override fun newArray(i: Int): Array<`NetSheetResponse$Agent$$Parcelable`?> {
                return arrayOfNulls(i)
            }
        }
    }

}
