package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the downloads screen (MediaDownloadsFragment), which MediaDownloadsHandler opens. Being a
 * FragmentHostActivity lets PlaylistDownloadsAdapter start its selection action mode here.
 */
public class MediaDownloadsActivity extends FragmentHostActivity
{
}
