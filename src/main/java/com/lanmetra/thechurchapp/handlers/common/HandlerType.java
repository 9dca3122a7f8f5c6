package com.lanmetra.thechurchapp.handlers.common;

/**
 * Reordering these constants changes their ordinal() and compareTo results.
 */
public enum HandlerType {
   Undefined, App, AuthBrowser, AuthLogin, Feedback, Structure, SubTabs, Table, Grid, Reader, CarouselTable,
   MediaDetail, EventDetail, MediaDownloads, PlayAudio, PlayVideo, Prompt, StreamVideo, MoreInfo, InternalBrowser,
   ExternalBrowser, RSSList, PDF, Share, AppDetail, Locations, sPub, Email, Phone, Home, Inbox, InboxDetail,
   Settings, Chat, NoHandler
}
