package com.galtevik.song.ringtone.kw;

final class Audio501505_ShoutcastInfoListener
implements AudioInfoDownloader.DownloadListener
{

	    Audio501505_ShoutcastInfoListener(Audio501505 audio501505, AudioItem audioitem)
	    {
	        super();
	        outer = audio501505;
	        item = audioitem;
	    }

	    @Override
	    public final void onResult(AudioResult audioresult)
	    {
	        Audio501505.showShoutcastInfo(outer, item, audioresult);
	    }

	    @Override
	    public final void onError(String s, int i)
	    {
	        // Only codes -3 and -1 record the message in lastBadHtml; -2 and every other code are
	        // ignored.
	        switch (i)
	        {
	        case -3: 
	        case -1: 
	        	break;
	        case -2: 
	        default:
	            return;
	        }
	        outer.lastBadHtml = s;
	    }

	    final Audio501505 outer;
	    final AudioItem item;
	}
