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
	        switch (i)
	        {
	        case AudioInfoDownloader.ERROR_BAD_HTML: 
	        case AudioInfoDownloader.ERROR_BAD_RESPONSE: 
	        	break;
	        case AudioInfoDownloader.ERROR_IO: 
	        default:
	            return;
	        }
	        outer.lastBadHtml = s;
	    }

	    final Audio501505 outer;
	    final AudioItem item;
	}
