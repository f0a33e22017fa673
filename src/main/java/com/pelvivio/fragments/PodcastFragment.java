/*
 * An empty Fragment subclass that adds no members or behaviour.
 */
package com.pelvivio.fragments;

import androidx.fragment.app.Fragment;

public class PodcastFragment extends Fragment {
}
