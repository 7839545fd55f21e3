// Stand-in for the Verve ad SDK's content categories (com.vervewireless.advert.Category), which no
// registry serves. Only the category the app names.
package com.vervewireless.advert;

public enum Category {
    UNKNOWN
}
