/*
 * Backs the editor's two-page ViewPager. Page 0 shows currentFragment, which starts as a
 * BoreholeEditorFragment; PagerCallback then swaps it between the layer list and a new-layer form.
 * Every other position shows a new QuabebexAdditionalData. Each swap replaces root_frame under a
 * tag, locks or unlocks swiping, and posts notifyDataSetChanged so getItemPosition can drop the
 * stale page. The activity reads currentFragment for back handling and resets it after restore
 * through updateCurrentFragment.
 */
package com.pr.itsolutions.geoaid.activity.quabebex_src;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;

import com.example.itsolutions.geotech.R;
import com.pr.itsolutions.geoaid.fragments.QuabebexAdditionalData;
import com.pr.itsolutions.geoaid.fragments.QuabebexLayers;
import com.pr.itsolutions.geoaid.fragments.LockableViewPager;
import com.pr.itsolutions.geoaid.fragments.NewISOLayer;
import com.pr.itsolutions.geoaid.fragments.NewLayer;

import app.geo.dictionary.GeoDictionaries;

import editor.BoreholeEditorFragment;

import navigation.BoreholeNavigator;

public class QuabebexPagerAdapter extends FragmentPagerAdapter {
    public Fragment currentFragment;
    public FragmentManager fragmentManager;
    public LockableViewPager viewPager;
    /**
     * One callback instance is wired into every fragment this adapter creates.
     */
    PagerCallback listener = new PagerCallback();

    public QuabebexPagerAdapter(FragmentManager fm, LockableViewPager viewPager) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // The editor is created only on the first request; after that the current page-0
                // fragment is returned, whichever it is.
                if (currentFragment == null) {
                    BoreholeEditorFragment fragment = BoreholeEditorFragment.newInstance();
                    fragment.navigator = listener;
                    currentFragment = fragment;
                }
                return currentFragment;
            default:
                return QuabebexAdditionalData.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Warstwy";
            case 1:
                return "Opis";
        }
        return null;
    }

    /**
     * Returns POSITION_NONE for a layer list once a form is current, and for a form once the list
     * is current. notifyDataSetChanged then drops that page and asks getItem again, which returns
     * currentFragment. Every other pairing keeps its page.
     */
    @Override
    public int getItemPosition(Object fragmentObject) {
        if (fragmentObject instanceof QuabebexLayers
                && (currentFragment instanceof NewLayer
                || currentFragment instanceof NewISOLayer)) {
            return POSITION_NONE;
        }

        if ((fragmentObject instanceof NewLayer || fragmentObject instanceof NewISOLayer)
                && currentFragment instanceof QuabebexLayers) {
            return POSITION_NONE;
        }

        return POSITION_UNCHANGED;
    }

    /**
     * Swiping is locked on the editor and on the forms and unlocked on the list and the
     * description page. Other types only replace currentFragment.
     */
    public void updateCurrentFragment(Fragment currentFragment) {
        if (currentFragment != null) {
            this.currentFragment = currentFragment;

            if (currentFragment instanceof NewLayer
                    || currentFragment instanceof NewISOLayer
                    || currentFragment instanceof BoreholeEditorFragment) {
                viewPager.setSwipeable(false);
            } else if (currentFragment instanceof QuabebexLayers
                    || currentFragment instanceof QuabebexAdditionalData) {
                viewPager.setSwipeable(true);
            }
        }
    }

    // Swaps the fragment shown on the first page and refreshes the pager
    public final class PagerCallback implements BoreholeNavigator {
        @Override
        public void onStepChanged(Bundle args) {
            // From the editor or a form this step opens the layer list; from the list it opens a
            // form, NewISOLayer when isoStandardKey is true. With any other current fragment it
            // commits an empty transaction.
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            if (currentFragment instanceof BoreholeEditorFragment || currentFragment instanceof NewLayer || currentFragment instanceof NewISOLayer) {
                String tag = "QUABEBEX_LAYERS";
                // Pops any earlier entry with this tag, together with everything above it, so the
                // back stack holds at most one entry per tag.
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                viewPager.setSwipeable(true);

                QuabebexLayers fragment = QuabebexLayers.newInstance(args);
                fragment.navigator = listener;

                currentFragment = fragment;

                transaction.replace(R.id.root_frame, currentFragment, tag);
                transaction.addToBackStack(tag);
            } else if (currentFragment instanceof QuabebexLayers) {
                String tag = "NEW_LAYER";
                fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                viewPager.setSwipeable(false);

                if (args.getBoolean(GeoDictionaries.isoStandardKey)) {
                    NewISOLayer fragment = NewISOLayer.newInstance(args);
                    fragment.layerCallback = listener;

                    currentFragment = fragment;
                } else {
                    NewLayer fragment = NewLayer.newInstance(args);
                    fragment.saveListener = listener;

                    currentFragment = fragment;
                }
                transaction.replace(R.id.root_frame, currentFragment, tag);
                transaction.addToBackStack(tag);
            }
            transaction.commit();

            // Posted so the refresh runs after the transaction above, which commit only schedules.
            viewPager.post(() -> {
                refreshAdapter();
            });
        }

        private void refreshAdapter() {
            notifyDataSetChanged();
        }
    }
}
