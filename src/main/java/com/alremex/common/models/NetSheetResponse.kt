package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.parceler.Parcel

@Parcel
class NetSheetResponse {
    /**
     * Object fields start as empty instances, so when Gson finds no key for them the tree stays
     * non-null down to the report.
     */
    @SerializedName("header")
    @Expose
    var header: Header = Header()

    @SerializedName("body")
    @Expose
    var body: Body = Body()

    @SerializedName("footer")
    @Expose
    var footer: Footer = Footer()

    @SerializedName("client")
    @Expose
    var client: Client = Client()

    @Parcel
    class Header {
        @SerializedName("agent")
        @Expose
        var agent: Agent = Agent()
    }

    @Parcel
    class Footer {
        @SerializedName("copyright")
        @Expose
        var copyright: String? = null

        @SerializedName("disclaimer")
        @Expose
        var disclaimer: List<String> = ArrayList()
    }

    @Parcel
    class Client {
        @SerializedName("name")
        @Expose
        var name: String? = null
    }

    @Parcel
    class Section {
        @SerializedName("subtitle")
        @Expose
        var subtitle: String? = null

        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("items")
        @Expose
        var items: MutableList<Item> = ArrayList()
    }

    /**
     * The three flags are nullable Booleans, so an absent JSON key stays null rather than false.
     * The Item wrapper keeps that three-way state through a Parcel.
     */
    @Parcel
    class Item {
        @SerializedName("highlight")
        @Expose
        var highlight: Boolean? = null

        @SerializedName("emphasise")
        @Expose
        var emphasise: Boolean? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("value")
        @Expose
        var value: String? = null

        @SerializedName("accent")
        @Expose
        var accent: Boolean? = null
    }

    @Parcel
    class Agent {
        @SerializedName("email")
        @Expose
        var email: String? = null

        @SerializedName("name")
        @Expose
        var name: String? = null

        @SerializedName("phone")
        @Expose
        var phone: String? = null

        @SerializedName("company")
        @Expose
        var company: String = ""
    }

    @Parcel
    class Body {
        @SerializedName("report")
        @Expose
        var report: Report = Report()
    }

    @Parcel
    class Report {
        @SerializedName("title")
        @Expose
        var title: String? = null

        @SerializedName("subtitle")
        @Expose
        var subtitle: MutableList<String> = ArrayList()

        @SerializedName("sections")
        @Expose
        var sections: MutableList<Section> = ArrayList()
    }
}
