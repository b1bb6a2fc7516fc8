package com.jalnetia.resmd;

import com.jalnetia.calrinor.util.AppStateShim;
import com.jalnetia.calrinor.util.AppStateShimManager;
import com.jalnetia.resmd.model.VersionNumber;

import java.util.ArrayList;
import java.util.List;

import calrinor.client.Framework;

/**
 * Maps app state paths used by older servers onto the current paths, so the quality panel can
 * always read the "/CalriNor/..." and "/MinJpegQuality" names.
 */
public class ResMDAppStateShimManager extends AppStateShimManager {

    public ResMDAppStateShimManager(Framework $framework) {
        super($framework);
    }

    @Override
    public List<AppStateShim> createShims(Framework $framework) {
        ArrayList<AppStateShim> result = new ArrayList<AppStateShim>();

        // Each shim is limited to servers whose version falls in the given range; the first two
        // apply only below 1.0.0.
        result.add(new AppStateShim($framework, "/LowestJpegQuality", "/MinJpegQuality",
                new VersionNumber("0.0.0"), new VersionNumber("1.0.0")));
        result.add(new AppStateShim($framework, "/HighestJpegQuality", "/CalriNor/FullQuality", 
                new VersionNumber("0.0.0"), new VersionNumber("1.0.0")));

        // Interactive quality used to be "/Quality" before 1.0.0
        result.add(new AppStateShim($framework, "/Quality", "/CalriNor/InteractiveQuality",
                        new VersionNumber("0.0.0"), new VersionNumber("1.0.0")));

        // Full quality, and interactive quality, were changed to be in the
        // "/CalriNor/..." folder in 2.0.0
        result.add(new AppStateShim($framework, "/FullQuality", "/CalriNor/FullQuality",
                new VersionNumber("1.0.0"), new VersionNumber("2.0.0")));
        result.add(new AppStateShim($framework, "/InteractiveQuality", "/CalriNor/InteractiveQuality",
                new VersionNumber("1.0.0"), new VersionNumber("2.0.0")));

        return result;
    }

}
