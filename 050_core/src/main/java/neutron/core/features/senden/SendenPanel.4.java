/*
 * Draws a message's media as tiles, a full-window viewer over them, the pending attachments of the
 * current draft, and avatars and profile banners. A message map becomes MediaRef values in
 * mediaRefs; mediaTile draws each one and fetches images through lookup. A click calls openViewer,
 * which fills gallery and viewer, and drawViewer then paints that item with zoom and pan. Each
 * drawn control registers its click area through hit, and drawViewer clears hits first so only the
 * viewer's areas are live. Asynchronous callbacks compare the captured draft or item against
 * composition or viewer and drop results that are no longer current.
 */
package neutron.core.features.senden;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import neutron.core.net.senden.SendenDownload;
import neutron.core.net.senden.SendenSession;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextClipboard;

public final class SendenPanel {
    /**
     * Which overlay tool is open; dropped files are taken only while this is NONE.
     */
    private enum Tool{
        NONE,GIF,EMOJI,FILE,KEY,VAULT,REACTION,CREATE,ADD_MEMBERS,MESSAGE,PEOPLE,PROFILE,ROOM,PINS,MEMBERS,MENTION,
        COLLECTIONS,SAVED_GIFS,SEARCH,REACTORS,PROFILE_EDIT,GROUP_ICON,SERVER_CREATE,SERVER_JOIN,SERVER_MENU,
        SERVER_ADMIN,SERVER_LEAVE,INVITE_CREATE,REPORT,VOTING,SUPPORT,DATA,IMPORT,DEVICES,CONNECTION,SOUNDS,CALL
    }
    private UiTheme theme;
    /**
     * Multiplies logical sizes into pixel sizes whenever previews are requested.
     */
    private float scale = 1;
    /**
     * Pointer position; while panning, the viewer moves the image by the change since dragX and
     * dragY.
     */
    private float mouseX;
    private float mouseY;

    /// A message being composed: its text, pending files and reply/edit state.
    private static final class Draft{
        final TextBuffer text;
        final List<Path> files=new ArrayList<>();
        String replyId;
        String editId;
        int previewPage;
        Draft(TextClipboard clipboard){text=new TextBuffer("",4000,false,clipboard,true);}
    }
    /**
     * The draft being edited. Callbacks check composition==draft so that a late result never
     * touches a draft that was replaced.
     */
    private Draft composition;
    /**
     * Prefix of every revealKey, so revealing media in one room does not reveal it in another.
     */
    private String draftRoom="";
    private final SendenInbox inbox;
    private final TextBuffer key;
    /**
     * Click areas of the current frame; drawViewer clears them before adding its own.
     */
    private final List<Hit> hits=new ArrayList<>();
    private Tool tool=Tool.NONE;
    private TextBuffer focus;
    private final SendenFileInput fileInput=new SendenFileInput();
    private MediaRef viewer;
    private List<MediaRef> gallery=Collections.emptyList();
    private int galleryIndex;
    /**
     * Viewer zoom, kept between 1 and 8 by zoomBy; panX and panY are clamped to the overflow on
     * every frame.
     */
    private float zoom=1;
    private float panX;
    private float panY;
    private float dragX;
    private float dragY;
    private boolean panning;
    /**
     * Keys of media the user revealed; only the presence of a key is checked.
     */
    private final Map<String,Boolean> revealedMedia=boundedCache();
    private SendenLinks destination;
    private String menuId;
    private String deleting;
    private String toast="";
    /**
     * Set to -1 whenever a new media size is recorded, so the history layout is worked out again.
     */
    private int historyFirst=-1;
    /// Source sizes of shown media, in access order and capped at 512 entries.
    private final Map<String,int[]> mediaDimensions=new LinkedHashMap<String,int[]>(128,0.75f,true){
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,int[]> entry){return size()>512;}
    };

    /// A GIF link or attachment of a message, as shown in tiles and the viewer.
    private static final class MediaRef{
        final String id;
        final String name;
        final boolean gif;
        /**
         * Set only for attachments of an outbox entry, together with fileIndex; such media is read
         * from local files.
         */
        String outboxId;
        String mime="image/gif";
        String revealKey;
        /**
         * -1 means the size is unknown; sizes are shown only when at least 0.
         */
        long bytes=-1;
        /**
         * True by default, so GIF links count as pictures; attachments are pictures only if small
         * enough and of an image type.
         */
        boolean picture=true;
        int fileIndex;
        boolean visual(){return picture||mime.startsWith("video/");}
        /**
         * A picture always reads "Image". A non-picture image, such as a PNG over the size limit,
         * shows its MIME type, for example "image/png".
         */
        String type(){
            if(picture) return "Image";
            if(mime.startsWith("video/")) return "Video";
            if(mime.startsWith("audio/")) return "Audio";
            return mime.startsWith("image/")?mime:"File";
        }
        /**
         * Video and audio get their own glyph; everything else gets the generic file glyph.
         */
        String icon(){return mime.startsWith("video/")?"\uf03d":mime.startsWith("audio/")?"\uf001":"\uf15b";}
        MediaRef(String id,String name,boolean gif){this.id=id;this.name=name;this.gif=gif;}
    }
    private String pendingJump;
    /**
     * Frame counter passed to animationTime along with System.nanoTime, so animated avatars and
     * banners advance.
     */
    private long drawNumber;

    /// Message text without its GIF links.
    private static String caption(String content){
        // A cheap check that spares the regex for text without links.
        if(content.contains("://")){
            Matcher gif=SendenMedia.GIF.matcher(content);
            // The links are removed and the spaces around them trimmed, so "look <gif link>"
            // becomes "look".
            if(gif.find()) content=gif.replaceAll("").trim();
        }
        return SendenInbox.messageDisplayText(content);
    }

    /// PNG, APNG, GIF and WebP attachments, by MIME type or else by file name.
    static boolean imageAttachment(Map<?,?> file){
        String mime=SendenInbox.string(file,"mimeType").toLowerCase(Locale.ROOT);
        if(mime.startsWith("image/"))
            return mime.equals("image/png")||mime.equals("image/apng")||mime.equals("image/gif")||mime.equals("image/webp");
        String name=SendenInbox.string(file,"filename").toLowerCase(Locale.ROOT);
        return name.endsWith(".png")||name.endsWith(".apng")||name.endsWith(".gif")||name.endsWith(".webp");
    }

    /// A message's GIF links and attachments, at most 32. Attachments of an
    /// outbox entry refer to its local files.
    private List<MediaRef> mediaRefs(Map<?, ?> message, String body) {
        List<MediaRef> media=new ArrayList<>();
        // GIF links come first and use the regex's first group as their id.
        if(body.contains("://")){
            java.util.regex.Matcher gifs=SendenMedia.GIF.matcher(body);
            while(media.size()<32&&gifs.find())
                media.add(new MediaRef(gifs.group(1),"GIF",true));
        }
        // When the message is still in the outbox, attachment ids are built from the entry id and
        // the ordinal, for example "e1/0" and "e1/1".
        SendenOutbox.Entry entry=inbox.outbox.get(SendenInbox.string(message, "id"));
        int ordinal=0;
        for(Map<?,?> file:SendenInbox.rows(message.get("attachments"))){
            // GIFs and attachments share the 32 cap, so 30 GIFs leave room for only 2 attachments.
            if(media.size()==32) break;
            String id=entry==null?SendenInbox.string(file,"id"):entry.id+"/"+ordinal;
            MediaRef ref=new MediaRef(id,SendenInbox.string(file,"filename"),false);
            ref.mime=SendenInbox.string(file,"mimeType");
            if(file.get("size") instanceof Number size) ref.bytes=size.longValue();
            // A size of -1 passes the 16000000-byte check, so an attachment of unknown size can
            // still be a picture.
            ref.picture=ref.bytes<=16000000L&&imageAttachment(file);
            if(entry!=null){ref.outboxId=entry.id;ref.fileIndex=ordinal;}
            media.add(ref);ordinal++;
        }
        // The key joins room, message id, position and media id, so the same media in two messages
        // is revealed separately.
        for(int i=0;i<media.size();i++) media.get(i).revealKey=draftRoom+"/"+SendenInbox.string(message,"id")+"/"+i+"/"+media.get(i).id;
        return media;
    }

    /// Result for an outbox file that is no longer there.
    private static final SendenMedia.Item UNAVAILABLE_IMAGE=new SendenMedia.Item("",null);
    /**
     * Returns null while no preview source exists, which the tiles show as loading. Outbox media
     * uses the local file at its longest side; GIFs and attachments take separate requests.
     */
    private SendenMedia.Item lookup(MediaRef media,float width,float height){
        if(inbox.previews==null) return null;
        if(media.outboxId!=null){
            SendenOutbox.Entry entry=inbox.outbox.get(media.outboxId);
            Path file=entry==null?null:entry.previewFile(media.fileIndex);
            // For example, a 200×100 box at scale 2 requests a 400-pixel local preview.
            return file==null?UNAVAILABLE_IMAGE:inbox.previews.local(file,Math.max(width,height)*scale);
        }
        return media.gif?inbox.previews.get(media.id,true,width*scale,height*scale)
            :inbox.previews.attachment(media.id,width*scale,height*scale);
    }

    /// Aspect-fit rectangle of the given source size inside the box.
    static PixelRect fitImage(float x,float y,float maxW,float maxH,float naturalW,float naturalH){
        // Math.max(1,…) prevents division by zero. Example: a 300×200 box and a 600×200 source
        // give fit=min(0.5,1)=0.5, so the result is 300×100.
        float fit=Math.min(maxW/Math.max(1,naturalW),maxH/Math.max(1,naturalH));
        return new PixelRect(x,y,naturalW*fit,naturalH*fit);
    }

    private boolean covered(MediaRef media){
        // Local outbox files and non-visual files are never covered, whatever the blur setting.
        return inbox.blurMedia&&media.visual()&&media.outboxId==null&&!revealedMedia.containsKey(media.revealKey);
    }

    /// Media tile: a reveal cover, a file card or an aspect-fitted image;
    /// clicking it opens the viewer.
    private void mediaTile(UiFrame p,List<MediaRef> group,MediaRef media,float x,float y,float maxW,float maxH){
        // A covered tile's only action is revealing. It returns early, so the media is neither
        // looked up nor opened.
        if(covered(media)){
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            clipped(p,"Click to reveal "+media.type().toLowerCase(java.util.Locale.ROOT),x+10,y+maxH/2-9,maxW-20,0xffaaaaaa);
            hit(x,y,maxW,maxH,()->revealedMedia.put(media.revealKey,Boolean.TRUE));return;
        }
        if(!media.picture){
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            p.textCenteredY(UiFont.ACTION_ICON,media.icon(),x+10,y+maxH/2,theme.accent);
            clipped(p,media.name,x+34,y+3,maxW-42,-1);
            clipped(p,media.type()+(media.bytes>=0?" · "+fileSize(media.bytes):""),x+34,y+23,maxW-42,0xffaaaaaa);
            hit(x,y,maxW,maxH,()->openViewer(group,media));return;
        }
        SendenMedia.Item item=lookup(media,maxW,maxH);
        if(item!=null&&item.thumbnail!=null){
            /// Record the source size once and invalidate the history layout.
            String key=(media.gif?"gif/":"file/")+media.id;
            // The first time a size is seen, it is stored and the history layout is invalidated,
            // because the space this media takes may change.
            if(!mediaDimensions.containsKey(key)){mediaDimensions.put(key,new int[]{item.thumbnail.sourceWidth,item.thumbnail.sourceHeight});historyFirst=-1;}
            BufferedImage first=item.thumbnail.frame(0L);
            // Fitted to the first frame's size, and the click area covers only the drawn image,
            // not the whole box.
            PixelRect tile=fitImage(x,y,maxW,maxH,first.getWidth(),first.getHeight());
            drawThumbnail(p,item,x,y,tile.width,tile.height);
            hit(x,y,tile.width,tile.height,()->openViewer(group,media));
        }else{
            p.canvas.rounded(x,y,maxW,maxH,theme.tileRadius,theme.tile);
            // null means the preview is still loading; an item without a thumbnail means it is
            // unavailable.
            clipped(p,item==null?"Loading image…":"Image unavailable",x+8, y+maxH/2-9,maxW-16,0xffaaaaaa);
            // Only the outbox sentinel gets no click area; other unavailable items still open the
            // viewer.
            if(item!=UNAVAILABLE_IMAGE) hit(x,y,maxW,maxH,()->openViewer(group,media));
        }
    }

    static String fileSize(long bytes){
        // Binary units: 1536 gives "1.5 KiB", and 16000000 gives "15.3 MiB".
        if(bytes<1024) return bytes+" B";
        if(bytes<1024*1024) return String.format(java.util.Locale.ROOT,"%.1f KiB",bytes/1024.0);
        return String.format(java.util.Locale.ROOT,"%.1f MiB",bytes/1048576.0);
    }
    private void openViewer(List<MediaRef> group,MediaRef item){
        gallery=new ArrayList<>();
        // A non-GIF picture or video opens with every such sibling in the group as a gallery; a
        // GIF or a plain file opens alone.
        if(item.visual()&&!item.gif){
            for(MediaRef candidate:group)if(candidate.visual()&&!candidate.gif) gallery.add(candidate);
        }else gallery.add(item);
        // indexOf always finds the item, because it was added to the gallery in either branch.
        showItem(gallery.indexOf(item));
    }
    private void showItem(int position){
        // Positions out of range are ignored, so Previous and Next cannot go past the ends.
        if(position<0||position>=gallery.size()) return;
        galleryIndex=position;viewer=gallery.get(position);
        // Every item starts unzoomed and centred, and any drag in progress ends.
        zoom=1;panX=panY=0;panning=false;
    }
    private void zoomBy(int direction){
        // Each step multiplies or divides by 1.5 and clamps the result: 1 becomes 1.5 and then
        // 2.25, and zooming out from 1.5 lands back on 1.
        if(!viewer.picture||covered(viewer)) return;
        zoom=Math.max(1,Math.min(8,zoom*(direction>0?1.5f:1/1.5f)));
    }

    /// Saves the original GIF or attachment to a path the user chooses.
    private void saveMedia(MediaRef media){
        SendenSession session=inbox.session();
        // Only GIFs are looked up here, to learn the source format for the extension; attachments
        // keep their own file name.
        SendenMedia.Item item=media.gif?lookup(media,32,32):null;
        String extension=item==null||item.thumbnail==null?"":"."+item.thumbnail.sourceFormat;
        String suggested=SendenDownload.suggestedName(media.gif?media.id+extension:media.name);
        // Once a destination is chosen, the bytes are fetched and written in a job. A toast
        // reports the saved file name, or gives a separate message when the file already exists.
        fileInput.save(suggested, destination->inbox.job(()->{
            byte[] bytes=media.gif?session.gifImage(media.id):session.attachmentImage(media.id);
            SendenDownload.save(destination,bytes);return destination.getFileName().toString();
        },path->toast("Saved "+singleLine(path)),error->toast(error instanceof FileAlreadyExistsException?"File exists. Choose a new name.":"Could not save this file privately"),()->{}),this::toast);
    }
    private void viewerUrl(MediaRef target,Consumer<String> receive){
        SendenSession session=inbox.session();
        // Resolves the URL in the background and hands it on only if the same item is still on
        // screen.
        inbox.run("Resolve media",()->target.gif?session.gifUrl(target.id).toASCIIString():session.attachmentUrl(target.id),value->{
            if(viewer==target) receive.accept(value);
        });
    }
    private void drawViewer(UiFrame p){
        // Clears the earlier click areas and reserves 24 px of width and 110 px of height for the
        // border, the header and the action bar.
        hits.clear();float width=p.bounds.width,height=p.bounds.height,imageWidth=width-24,imageHeight=height-110;MediaRef media=viewer;
        p.canvas.rect(0,0,width,height,theme.window);
        String position=gallery.size()>1?(galleryIndex+1)+" / "+gallery.size()+"   ":"";
        clipped(p,position+media.name,12,16,width-172,-1);
        if(galleryIndex>0) icon(p,width-158,9,30,26,"\uf053","Previous",()->showItem(galleryIndex-1));
        if(galleryIndex+1<gallery.size()) icon(p,width-124,9,30,26,"\uf054","Next",()->showItem(galleryIndex+1));
        button(p,width-78,9,64,"Close",()->viewer=null,false);
        if(media.outboxId==null){
            // The three buttons and their 5-px gaps take 72+5+144+5+86=312 px, and this centres
            // them.
            float actions=(width-312)/2;
            button(p,actions,height-38,72,"Save as",()->saveMedia(media),false);
            button(p,actions+77,height-38,144,"Open in browser",()->viewerUrl(media,this::confirmLink),false);
            button(p,actions+226,height-38,86,"Copy URL",()->viewerUrl(media,this::copy),false);
        }
        if(covered(media)){
            // Covered media shows only the reveal button and returns before any image is
            // requested.
            button(p,(width-128)/2,height/2-13,128,"Reveal media",()->revealedMedia.put(media.revealKey,Boolean.TRUE),false);return;
        }
        // Requested at the zoomed size, so zooming in asks for a sharper preview.
        SendenMedia.Item item=media.picture?lookup(media,imageWidth*zoom,imageHeight*zoom):null;
        if(item!=null&&item.thumbnail!=null){
            /// Fit the source size, apply the zoom and keep the pan inside the overflow.
            PixelRect fit=fitImage(0,0,imageWidth,imageHeight,item.thumbnail.sourceWidth,item.thumbnail.sourceHeight);
            float drawnWidth=fit.width*zoom,drawnHeight=fit.height*zoom;
            // Adds the pointer movement since the last frame, then moves the anchor to the current
            // position.
            if(panning){panX+=mouseX-dragX;panY+=mouseY-dragY;dragX=mouseX;dragY=mouseY;}
            // The pan may reach half the overflow on each side. A 400-px fit at zoom 2 draws 800
            // px in a 400-px area, so panX stays within ±200.
            float marginX=Math.max(0,(drawnWidth-imageWidth)/2),marginY=Math.max(0,(drawnHeight-imageHeight)/2);
            panX=Math.max(-marginX,Math.min(marginX,panX));panY=Math.max(-marginY,Math.min(marginY,panY));
            // Drawing is clipped to the image area, and the finally block restores the clip even
            // if drawing fails.
            p.canvas.pushClip(12,42,imageWidth,imageHeight);
            try{drawThumbnail(p,item,(width-drawnWidth)/2+panX,42+(imageHeight-drawnHeight)/2+panY,drawnWidth,drawnHeight);}
            finally{p.canvas.popClip();}
            hit(12,42,imageWidth,imageHeight,()->{panning=true;dragX=mouseX;dragY=mouseY;});
            p.text(UiFont.CAPTION,"Scroll to zoom · Drag to pan · "+Math.round(zoom*100)+"%",12,height-64,0xffaaaaaa);
        }else{
            String notice=media.picture?(item==null?"Loading image…":"Image unavailable"):
                media.type()+(media.bytes>=0?" · "+fileSize(media.bytes):"");
            clipped(p,notice,18,height/2-20,width-36,-1);
            if(media.outboxId==null) clipped(p,"Save the original or open it in your browser.",18,height/2+4,width-36,0xffaaaaaa);
        }
        if(!inbox.status.isEmpty()) clipped(p,inbox.status,12,height-88,width-24,-1);
        // A whole-window area that closes the viewer, registered after all the others.
        hit(0,0,width,height,()->viewer=null);
    }
    private void drawPending(UiFrame p,float x,float y,float width){
        // pages is the index of the last page: 9 files give 2, so pages 0 to 2. With no files it
        // is 0 and nothing is drawn.
        int files=composition.files.size(),pages=(files-1)/4;composition.previewPage=clamp(composition.previewPage,0,pages);
        if(pages>0){
            // The page buttons take 36 px; the clamp on the next frame undoes a step past either
            // end.
            button(p,x+width-33,y,31,"\u2039",()->composition.previewPage--,false);button(p,x+width-33,y+26,31,"\u203a",()->composition.previewPage++,false);width-=36;
        }
        // Tiles are at most 134 px wide; a width of 400 with 3 files gives about 133 px each.
        int first=composition.previewPage*4;float each=Math.min(134,width/Math.min(4,files));
        for(int i=first;i<Math.min(first+4,files);i++,x+=each){
            Path file=composition.files.get(i);String name=file.getFileName().toString();p.canvas.rounded(x,y,each-3,52,theme.tileRadius,theme.tile);
            if(inbox.previews!=null){
                SendenMedia.Item preview=inbox.previews.local(file,64*scale);
                if(preview!=null&&preview.thumbnail!=null) drawThumbnail(p,preview,x+2,y+2,each-32,30);
            }
            clipped(p,name,x+3,y+32,each-6,-1);
            button(p,x+each-29,y+1,25,"×",()->removeFile(composition,file),false);
        }
    }
    /**
     * A file is released only if it was actually in the draft.
     */
    private void removeFile(Draft draft,Path file){if(draft.files.remove(file))fileInput.release(file);}

    private boolean canAttach(){return viewer==null&&destination==null&&deleting==null&&menuId==null&&inbox.target!=null&&!inbox.target.voice&&composition.editId==null&&inbox.target.allows(9)&&inbox.target.allows(12);}
    /// Dropped files are added only while no tool is open and attaching is allowed.
    public void drop(List<Path> files){if(tool!=Tool.NONE||!canAttach())return;addFiles(composition,files);}
    private void addFiles(Draft draft,List<Path> files){
        for(Path file:files){
            // A path without a file name, such as a root, is rejected and released.
            if(file.getFileName()==null){inbox.status="Choose an existing file";fileInput.release(file);continue;}
            // A duplicate is skipped without being released, because the draft still holds it.
            if(draft.files.contains(file)) continue;
            if(draft.files.size()>=16){inbox.status="Up to 16 files per message";fileInput.release(file);continue;}
            // The file is added at once and checked in the background. An empty reason accepts it;
            // a reason or a read error removes it and sets the status only if this draft is still
            // current.
            draft.files.add(file);
            inbox.job(()->{
                if(!Files.isRegularFile(file)) return "Choose an existing file";
                return Files.size(file)>16000000L?"Files must be 16 MB or smaller":"";
            },reason->{
                if(!reason.isEmpty()&&draft.files.contains(file)){removeFile(draft,file);if(composition==draft) inbox.status=reason;}
            },error->{if(draft.files.contains(file)){removeFile(draft,file);if(composition==draft)inbox.status="Cannot read file";}},()->{});
        }
    }
    private void desktopInput(boolean file){
        if(!canAttach()) return;
        Draft draft=composition;
        // Results that arrive after the draft changed or attaching became disallowed are released
        // instead of added.
        fileInput.request(file,files->{
            if(draft==composition&&canAttach()){
                // If a non-file request returns nothing, the focused text buffer receives key 47.
                if(!files.isEmpty()){if(file)closeTool();addFiles(draft,files);}
                else if(!file&&focus==draft.text)draft.text.key(47,true,false);return;
            }
            for(Path path:files)fileInput.release(path);
        },message->{if(composition==draft){if(!file&&focus==draft.text)draft.text.key(47,true,false);inbox.status=message;}});
    }

    private void jumpTo(String messageId){pendingJump=messageId;}
    void roomIcon(UiFrame p,String hash,float x,float y,float side){
        // A room without an icon hash gets a plain tile with a glyph instead of a portrait.
        if(hash==null||hash.isEmpty()){p.canvas.rect(x,y,side,side,theme.tile);glyph(p,"\uf500",x+side/2,y+side/2,0xffaaaaaa);return;}
        portrait(p,hash,"",x,y,side);
    }
    /**
     * Users without a username share the seed "?".
     */
    private static String seed(Map<?,?> user){String username=SendenInbox.string(user,"username");return username.isEmpty()?"?":username;}

    /// Avatar with a presence dot in its lower right corner.
    private void personTile(UiFrame p,Map<?,?> user,float x,float y,float side){
        portrait(p,SendenInbox.string(user,"avatarHash"),seed(user),x,y,side);
        String status=SendenInbox.string(user,"status");if(status.isEmpty())return;
        // Four known statuses pick a dot colour; any other non-empty status falls back to a fixed
        // one.
        int dot=status.equals("ONLINE")?0xff3ba55c:status.equals("IDLE")?0xfffaa61a:status.equals("DND")?0xffed4245:0xffaaaaaa;
        float size=side<=20?6:8;
        // A square in the window colour is drawn 1 px larger behind the dot to frame it.
        p.canvas.rect(x+side-size+1,y+side-size+1,size,size,theme.window);p.canvas.rect(x+side-size+2,y+side-size+2,size-2,size-2,dot);
    }
    /// Stable fallback colour derived from a hash of the username.
    static int defaultAvatarColor(String seed){
        // djb2-style hash that wraps on int overflow. For "?" it is 5381×33+63=177636.
        int hash=5381;for(int i=0;i<seed.length();i++) hash=hash*33+seed.charAt(i);
        // The unsigned view keeps hue non-negative; 177636%360=156 gives a hue of 156/360. The
        // unsigned shifts give s=(55+346%30)/100=0.71 and l=(40+1%35)/100=0.41.
        float hue=Integer.toUnsignedLong(hash)%360/360f;
        float s=(55+(hash>>>9)%30)/100f;float l=(40+(hash>>>17)%35)/100f;
        // Converts HSL to the HSB that Color expects: v=0.41+0.71×0.41≈0.70 and saturation
        // 2×(1−0.41/0.70)≈0.83.
        float v=l+s*Math.min(l,1-l);return Color.HSBtoRGB(hue,2*(1-l/v),v);
    }

    /// 44-px banner in the profile colour (or the accent), covered by the
    /// banner image aspect-filled and centred once it is available.
    void profileBanner(UiFrame p,Map<?,?> user,float x,float top,float width){
        String color=SendenInbox.string(user,"profileColor");
        // Only an exact "#RRGGBB" is used, with full opacity added; anything else falls back to
        // the accent.
        int fill=color.matches("#[a-fA-F0-9]{6}")?0xff000000|Integer.parseInt(color.substring(1),16):theme.accent;
        p.canvas.rounded(x,top,width,44,3,fill);
        String banner=SendenInbox.string(user,"bannerHash");
        SendenMedia.Item shown=inbox.previews==null?null:inbox.previews.banner(banner,width*scale,44*scale);
        if(shown!=null&&shown.thumbnail!=null){
            BufferedImage frame=shown.thumbnail.frame(shown.animationTime(drawNumber,System.nanoTime()),width*scale,44*scale);
            // Scales the image to cover the banner: a 600×100 frame in a 300-wide banner uses
            // max(0.5,0.44)=0.5, drawn at 300×50 and offset by −3 px so it is cropped equally top
            // and bottom.
            float coverage=Math.max(width/frame.getWidth(),44f/frame.getHeight()),drawnWidth=frame.getWidth()*coverage,drawnHeight=frame.getHeight()*coverage;
            p.canvas.pushClip(x,top,width,44);
            try{p.canvas.thumbnail(frame,x+(width-drawnWidth)/2,top+(44f-drawnHeight)/2,drawnWidth,drawnHeight);}
            finally{p.canvas.popClip();}
        }
    }

    /// Avatar image, or a brand mark in the seed's colour while none is available.
    void portrait(UiFrame p,String hash,String seed,float x,float y,float side){
        // A null hash is requested as an empty one, and the size is in pixels, so the avatar is
        // sharp at any scale.
        float pixels=side*scale;SendenMedia.Item picture=inbox.previews==null?null:inbox.previews.avatar(hash==null?"":hash,pixels);
        if(picture!=null&&picture.thumbnail!=null) p.canvas.thumbnail(picture.thumbnail.frame(picture.animationTime(drawNumber,System.nanoTime()),pixels,pixels),x,y,side,side);
        else brandMark(p,x,y,side,defaultAvatarColor(seed));
    }
}
