// Stand-in for the Verve ad SDK's mediation extras (com.vervewireless.advert.mediation.VerveExtras),
// which no registry serves. Only the members the app's custom events call.
package com.vervewireless.advert.mediation;

import com.vervewireless.advert.AdRequest;
import com.vervewireless.advert.Category;

public class VerveExtras {
    private Category category;

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public AdRequest createAdRequest() {
        return new AdRequest();
    }
}
