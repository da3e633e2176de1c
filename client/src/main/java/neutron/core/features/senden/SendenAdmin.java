/*
 * Checks the caller's permission mask in the loaded server detail and builds HTTP requests for
 * server settings, emojis, invites, webhooks, channels, roles, members and bans. Each builder
 * returns null when the action is not permitted or the input fails validation. send runs one
 * Request at a time through inbox.job, applies a rate-limit backoff and reports progress through
 * inbox.status. It refreshes admin data after a mutating call. detail is the snapshot every check
 * reads, and assigning a new map invalidates the ordering cache in ordered.
 */
package neutron.core.features.senden;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenEmojiUpload;
import neutron.core.net.senden.SendenSession;

/** Server-settings/admin controller: permission checks and request building. */
final class SendenAdmin {
  /**
   * Bit indices into the member permission mask. LABELS is indexed by bit number: LABELS[6] is
   * "Kick Members" for KICK and LABELS[17] is "Manage Emojis" for EMOJIS.
   */
  static final int ADMIN=0,SERVER=1,CHANNELS=2,ROLES=3,WEBHOOKS=4,KICK=6,BAN=7,EMOJIS=17;
  /**
   * ROLE_BITS gives the display order of bits for roles, and OVERRIDE_BITS is the smaller set used
   * for channel overrides.
   */
  static final int[] ROLE_BITS={ADMIN,SERVER,CHANNELS,ROLES,WEBHOOKS,17,5,KICK,BAN,8,9,10,18,11,12,13,14,15,16}, OVERRIDE_BITS={8,9,16,11,12,10,18,13,14,15};
  static final String[] LABELS={"Administrator","Server Management","Manage Channels","Manage Roles","Manage Webhooks","Create Invites","Kick Members","Ban Members","View Channels","Send Messages","Manage Messages","Add Reactions","Attach Files","Connect","Speak","Video","View Message History","Manage Emojis","Mention Everyone"};
  /**
   * Strips leading and trailing whitespace, including Unicode separators such as the no-break
   * space and U+FEFF, which String.trim leaves in place.
   */
  private static final Pattern TRIM=Pattern.compile("^[\\s\\p{Z}\\uFEFF]+|[\\s\\p{Z}\\uFEFF]+$");
  static String trimmed(String text){return TRIM.matcher(text).replaceAll("");}

  final SendenInbox inbox;
  private final SendenSession session;
  /**
   * Starts empty, and send does nothing until a real snapshot is assigned. ordered and
   * deleteServer compare it by identity, not by content.
   */
  Map<?,?> detail=Collections.emptyMap();
  /**
   * The detail instance the sorted cache was built from.
   */
  private Map<?,?> sortedDetail;
  private final Map<String,List<Map<?,?>>> sorted=new LinkedHashMap<>();
  final Map<String,Map<?,?>> members=new LinkedHashMap<>();
  private boolean busy;
  /**
   * Count of consecutive 429 responses. It feeds the backoff and resets on any success.
   */
  private int failures;
  /**
   * System.nanoTime deadline before which send refuses to issue requests.
   */
  private long retryAt;

  SendenAdmin(SendenInbox inbox,SendenSession session){this.inbox=inbox;this.session=session;}
  void clear(){detail=Collections.emptyMap();members.clear();sorted.clear();sortedDetail=null;}

  /**
   * Malformed or missing masks become zero, so bad data grants no permissions.
   */
  static BigInteger bits(Object value){
    BigInteger parsed=parseBits(value);
    return parsed==null?BigInteger.ZERO:parsed;
  }
  private static BigInteger parseBits(Object value){
    // Accepts only Strings or Numbers whose text is 1 to 40 plain decimal digits. A Double 3.0
    // prints as "3.0" and is rejected, and so are negative values.
    if(!(value instanceof String)&&!(value instanceof Number)||!value.toString().matches("[0-9]{1,40}"))return null;
    return new BigInteger(value.toString());
  }
  /**
   * Ownership or the ADMIN bit satisfies any bit.
   */
  boolean can(int bit){
    Map<?,?>me=SendenInbox.object(detail.get("me"));
    BigInteger mask=bits(me.get("permissions"));
    return Boolean.TRUE.equals(me.get("isOwner"))||mask.testBit(ADMIN)||mask.testBit(bit);
  }
  boolean available(){return can(SERVER)||can(CHANNELS)||can(ROLES)||can(WEBHOOKS)||can(KICK)||can(BAN)||managesEmoji();}
  static int position(Map<?,?>row){Object value=row.get("position");return value instanceof Number?((Number)value).intValue():0;}
  /**
   * The cache is rebuilt whenever detail is a different instance. The sorted list is cached, so
   * repeat calls for the same snapshot return the same list.
   */
  List<Map<?,?>> ordered(String collection){
    if(detail!=sortedDetail){sorted.clear();sortedDetail=detail;}
    List<Map<?,?>>cached=sorted.get(collection);if(cached!=null)return cached;
    List<Map<?,?>>list=SendenInbox.rows(detail.get(collection));
    Comparator<Map<?,?>>byPosition=Comparator.comparingInt(SendenAdmin::position);
    // Roles sort non-default first, then by descending position, so the default role is always
    // last. Positions 1 and 3 plus the default give [3, 1, default]. Other collections sort by
    // ascending position.
    if(collection.equals("roles"))byPosition=Comparator.<Map<?,?>,Boolean>comparing(row->Boolean.TRUE.equals(row.get("isDefault"))).thenComparing(byPosition.reversed());
    list.sort(byPosition);sorted.put(collection,list);return list;
  }
  /**
   * Highest position among the member's roles that exist in detail. It returns 0 when roleIds is
   * absent or nothing matches.
   */
  private int highest(Map<?,?>member){
    int position=0;Object ids=member.get("roleIds");
    if(ids instanceof List)for(Map<?,?>role:ordered("roles"))if(((List<?>)ids).contains(role.get("id")))position=Math.max(position,position(role));
    return position;
  }
  /**
   * Without ADMIN, only the default role or a role strictly below the caller's highest can be
   * edited. If the caller's highest role is at position 5, a role at position 5 is refused.
   */
  boolean editRole(Map<?,?>role){return !SendenInbox.string(role,"id").isEmpty()&&can(ROLES)&&(can(ADMIN)||Boolean.TRUE.equals(role.get("isDefault"))||position(role)<highest(SendenInbox.object(detail.get("me"))));}
  /**
   * Excludes the caller, the server owner and anyone whose isOwner is not explicitly false, so a
   * missing isOwner also excludes the member.
   */
  private boolean otherMember(Map<?,?>member){String user=memberId(member);return!user.isEmpty()&&!user.equals(inbox.self)&&!user.equals(detail.get("ownerId"))&&Boolean.FALSE.equals(member.get("isOwner"));}
  boolean changeMemberRole(Map<?,?>member,Map<?,?>role,boolean remove){
    if(!otherMember(member)||Boolean.TRUE.equals(role.get("isDefault"))||!editRole(role))return false;
    // Removing a role needs only edit rights on it.
    if(remove||can(ADMIN))return true;
    BigInteger grant=parseBits(role.get("permissions"));
    // Granting requires the role's permissions to be a subset of the caller's. Role 0b110 against
    // mine 0b010 leaves 0b100, so the grant is refused. An unparseable role mask is also refused.
    return grant!=null&&grant.andNot(bits(SendenInbox.object(detail.get("me")).get("permissions"))).signum()==0;
  }
  boolean moderate(Map<?,?>member,int bit){
    Map<?,?>me=SendenInbox.object(detail.get("me"));
    // Owners bypass the hierarchy. Otherwise the target must carry a roleIds list and rank
    // strictly below the caller.
    return can(bit)&&otherMember(member)&&(Boolean.TRUE.equals(me.get("isOwner"))||member.get("roleIds") instanceof List&&highest(member)<highest(me));
  }
  static String memberId(Map<?,?>row){
    // Lookup order is userId, then user.id, then id.
    String id=SendenInbox.string(row,"userId");if(!id.isEmpty())return id;
    id=SendenInbox.string(SendenInbox.object(row.get("user")),"id");return id.isEmpty()?SendenInbox.string(row,"id"):id;
  }
  /**
   * Takes alternating key and value arguments in insertion order, and null values are kept. An odd
   * argument count throws ArrayIndexOutOfBoundsException.
   */
  static Map<String,Object> body(Object... fields){
    Map<String,Object>value=new LinkedHashMap<>();
    for(int i=0;i<fields.length;i+=2)value.put((String)fields[i],fields[i+1]);
    return value;
  }
  /**
   * Subclasses override execute for uploads or response post-processing. method and path still
   * drive send's refresh and error-message choices.
   */
  static class Request{
    final String method,path;final Object payload;
    Request(String method,String path,Object payload){this.method=method;this.path=path;this.payload=payload;}
    Object execute(SendenSession session)throws IOException{return session.request(method,path,payload);}
  }
  String serverPath(){return"/v1/servers/"+SendenInbox.part(inbox.serverId);}
  boolean owner(){return Boolean.TRUE.equals(SendenInbox.object(detail.get("me")).get("isOwner"));}
  /**
   * The name is trimmed and must be 2 to 100 chars. The description is trimmed and may be up to
   * 1024 chars, empty included.
   */
  Request settings(String name,String description){name=trimmed(name);description=trimmed(description);return can(SERVER)&&name.length()>=2&&name.length()<=100&&description.length()<=1024?new Request("PATCH",serverPath(),body("name",name,"description",description)):null;}
  /**
   * Requires the literal bit: unlike can, ownership and ADMIN do not substitute.
   */
  boolean managesEmoji(){return hasEffectiveBit(EMOJIS);}
  Request emojiList(){return managesEmoji()?new Request("GET",serverPath()+"/emojis",null):null;}
  /**
   * A null name means delete. Otherwise it renames to 2 to 10 characters from lowercase letters,
   * digits and underscore.
   */
  Request editEmoji(String id,String name){return managesEmoji()&&SendenMedia.ID.matcher(id).matches()&&(name==null||name.matches("[a-z0-9_]{2,10}"))?new Request(name==null?"DELETE":"PATCH",serverPath()+"/emojis/"+SendenInbox.part(id),name==null?null:body("name",name)):null;}
  Request uploadEmoji(SendenEmojiUpload image,String name,int zoom,int x,int y){
    if(!managesEmoji()||image==null||!name.matches("[a-z0-9_]{2,10}"))return null;
    // The server id is captured at build time, so a server switch before execution does not
    // redirect the upload.
    String server=inbox.serverId;
    return new Request("POST",serverPath()+"/emojis",null){Object execute(SendenSession sender)throws IOException{return image.upload(sender,server,name,zoom,x,y);}};
  }
  Request icon(Path file){
    if(!can(SERVER))return null;String id=inbox.serverId,path=serverPath()+"/icon";
    // A null file removes the icon.
    if(file==null)return new Request("DELETE",path,null);
    return new Request("POST",path,null){Object execute(SendenSession sender)throws IOException{return SendenAttachment.serverIcon(sender,id,file);}};
  }
  Request deleteServer(String typed,Map<?,?>snapshot){
    String name=SendenInbox.string(detail,"name");
    // snapshot must be the same detail instance the user confirmed against, so a reload in between
    // cancels the delete. typed must equal the name exactly, without trimming.
    return owner()&&snapshot==detail&&!name.isEmpty()&&name.equals(typed)?new Request("DELETE",serverPath(),null):null;
  }
  Request railOrder(int delta){
    List<String>ids=new ArrayList<>();for(Map<?,?>row:inbox.servers)ids.add(SendenInbox.string(row,"id"));
    // Sends the whole rail order with the current server swapped one way. move returns false at
    // either end, so nothing is sent.
    return move(ids,inbox.serverId,delta)?new Request("PATCH","/v1/servers/reorder",body("serverIds",ids)):null;
  }
  /**
   * On success, the local rail is swapped only if it is unchanged since the request began, then
   * reloaded. Passing a reconcile step suppresses refreshAdmin.
   */
  void moveServer(int delta){String id=inbox.serverId;List<Map<?,?>>before=new ArrayList<>(inbox.servers);send(()->railOrder(delta),ignored->{},()->{int index=before.indexOf(inbox.server(id));if(index>=0&&before.equals(inbox.servers))Collections.swap(inbox.servers,index,index+delta);inbox.reloadServers(session);});}
  /**
   * The id is captured before sending because inbox.serverId may change before the response
   * arrives.
   */
  void confirmDeleteServer(String typed,Map<?,?>snapshot){String id=inbox.serverId;send(()->deleteServer(typed,snapshot),ignored->{},()->inbox.dropServer(id));}
  boolean managesInvites(){return hasEffectiveBit(SERVER);}
  private boolean hasEffectiveBit(int bit){
    String mask=SendenInbox.string(SendenInbox.object(detail.get("me")),"permissions");
    // Allows at most 20 digits, fewer than parseBits, so a longer mask grants nothing here.
    return mask.matches("[0-9]{1,20}")&&new BigInteger(mask).testBit(bit);
  }
  Request invites(String cursor){return managesInvites()&&cursor.length()<=1024?new Request("GET",serverPath()+"/invites"+(cursor.isEmpty()?"":"?cursor="+SendenInbox.part(cursor)),null):null;}
  Request revokeInvite(String id){return managesInvites()&&Invite.validId(id)?new Request("DELETE",serverPath()+"/invites/"+SendenInbox.part(id),null):null;}
  /**
   * The reconcile step runs even after a server switch, hence the server check before removing the
   * row.
   */
  void revokeInvite(String id,Runnable removed){String server=inbox.serverId;send(()->revokeInvite(id),ignored->{},()->{if(server.equals(inbox.serverId))removed.run();});}
  static final class Invite{
    private static final Pattern ID=Pattern.compile("[A-Za-z0-9_-]{1,128}");
    final String id,url,usage;final Instant expiry;final boolean neverExpires;
    static boolean validId(String id){return ID.matcher(id).matches();}
    Invite(Map<?,?>row){id=SendenInbox.string(row,"id");
      // url is set only when the path is exactly the expected invite path for this id; otherwise
      // it stays empty.
      String path=SendenInbox.string(row,"url");url=path.equals("/app/invite/s"+id)?"https://senden.chat"+path:"";
      String by=SendenInbox.string(SendenInbox.object(row.get("creator")),"displayName");if(by.isEmpty())by="unknown";
      // Produces, for example, "by unknown · 3/10 uses" for 3 uses of 10 with no creator name. The
      // creator name is cut to 128 chars, and "/max" is left out when maxUses is null.
      usage="by "+by.substring(0,Math.min(128,by.length()))+" · "+count(row.get("uses"))+(row.get("maxUses")==null?"":"/"+count(row.get("maxUses")))+" uses";
      // A null or empty expiresAt means no expiry. Text over 64 chars or text that fails to parse
      // leaves expiry null, shown as "Unknown expiry".
      String time=SendenInbox.string(row,"expiresAt");neverExpires=row.get("expiresAt")==null||"".equals(row.get("expiresAt"));Instant parsed=null;
      if(!neverExpires&&time.length()<=64)try{parsed=Instant.parse(time);}catch(DateTimeException ignored){}
      expiry=parsed;}
    private static String count(Object value){
      // Any non-Number, or a Number whose text is not a plain integer (such as 2.5), shows as "?".
      if(!(value instanceof Number))return"?";
      String s=value.toString();
      return s.matches("[0-9]{1,20}")?s:"?";}
    String expires(Instant now){if(neverExpires)return"Never expires";if(expiry==null)return"Unknown expiry";if(!expiry.isAfter(now))return"Expired";
      // 1500 minutes gives 25 hours and "Expires in 1d 1h". 90 minutes gives "Expires in 1h". 20
      // seconds rounds down to 0 minutes but shows "Expires in 1m".
      long minutes=Duration.between(now,expiry).toMinutes(),hours=minutes/60;
      return hours>=24?"Expires in "+hours/24+"d"+(hours%24==0?"":" "+hours%24+"h"):hours>0?"Expires in "+hours+"h":"Expires in "+Math.max(1,minutes)+"m";}
  }
  /**
   * The channel must exist in detail and must not be a voice channel.
   */
  boolean webhookChannel(String channel){if(channel.isEmpty()||!can(WEBHOOKS))return false;for(Map<?,?>row:ordered("channels"))if(channel.equals(row.get("id")))return!"VOICE".equals(row.get("type"));return false;}
  /**
   * The token stays private, and toString returns fixed text so the token never appears in string
   * output.
   */
  static final class Webhook{final String id,name;private final String token;Webhook(Map<?,?>row){id=SendenInbox.string(row,"id");name=SendenInbox.string(row,"name");token=SendenInbox.string(row,"token");}
    /**
     * Rejects empty tokens and the dot segments "." and "..".
     */
    boolean canCopy(){return!token.isEmpty()&&!".".equals(token)&&!"..".equals(token);}String url(SendenSession session){return session.webhookUrl(id,token);}
    @Override public String toString(){return"Webhook";}}
  /**
   * Replaces the raw response with Webhook objects, dropping rows whose id is empty, "." or "..".
   */
  Request webhooks(String channel){return webhookChannel(channel)?new Request("GET",roomPath(false,channel)+"/webhooks",null){Object execute(SendenSession sender)throws IOException{List<Webhook>hooks=new ArrayList<>();for(Map<?,?>row:SendenInbox.rows(super.execute(sender))){Webhook hook=new Webhook(row);if(!hook.id.isEmpty()&&!".".equals(hook.id)&&!"..".equals(hook.id))hooks.add(hook);}return hooks;}}:null;}
  /**
   * The name is trimmed and must be 1 to 80 chars. The response is discarded and null is returned.
   */
  Request createWebhook(String channel,String name){name=trimmed(name);return webhookChannel(channel)&&!name.isEmpty()&&name.length()<=80?new Request("POST",roomPath(false,channel)+"/webhooks",body("name",name)){Object execute(SendenSession sender)throws IOException{super.execute(sender);return null;}}:null;}
  Request deleteWebhook(String channel,Webhook hook){return webhookChannel(channel)?new Request("DELETE","/v1/webhooks/"+SendenInbox.part(hook.id),null):null;}
  String copyWebhook(String channel,Webhook hook){return webhookChannel(channel)&&hook.canCopy()?hook.url(session):"";}

  /**
   * Performs no permission or input checks of its own. categoryId is sent only for a channel that
   * has a parent.
   */
  Request createRoom(boolean category,String name,String type,String parent){
    Map<String,Object>data=body("name",name);if(!category){data.put("type",type);if(!parent.isEmpty())data.put("categoryId",parent);}
    return new Request("POST",serverPath()+(category?"/categories":"/channels"),data);
  }
  static String roomPath(boolean category,String id){return (category?"/v1/categories/":"/v1/channels/")+SendenInbox.part(id);}
  static Request updateRoom(boolean category,String id,String name,String parent){
    // Channels always send categoryId, and null moves the channel out of its category.
    return new Request("PATCH",roomPath(category,id),category?body("name",name):body("name",name,"categoryId",parent.isEmpty()?null:parent));
  }
  Request reorderRoom(boolean category,String id,int delta){
    List<String>categories=new ArrayList<>();
    // Any category without an id aborts the whole reorder.
    for(Map<?,?>row:ordered("categories")){String categoryId=SendenInbox.string(row,"id");if(categoryId.isEmpty())return null;categories.add(categoryId);}
    // The full layout is rebuilt. The "" group holds uncategorized channels, then comes one group
    // per category in display order.
    Map<String,List<String>>groups=new LinkedHashMap<>();groups.put("",new ArrayList<String>());for(String parent:categories)groups.put(parent,new ArrayList<String>());
    for(Map<?,?>row:ordered("channels")){
      List<String>group=groups.get(SendenInbox.string(row,"categoryId"));String channelId=SendenInbox.string(row,"id");
      // A channel that points to an unknown category aborts the reorder.
      if(group!=null&&!channelId.isEmpty())group.add(channelId);else return null;
    }
    boolean moved=category&&move(categories,id,delta);
    // An id appears in at most one group, so at most one group changes.
    if(!category)for(List<String>group:groups.values())moved|=move(group,id,delta);
    if(!moved)return null;
    List<Map<?,?>>layout=new ArrayList<>();
    groups.forEach((parentId,ids)->layout.add(body("categoryId",parentId.isEmpty()?null:parentId,"channelIds",ids)));
    return new Request("PATCH",serverPath()+"/channels/reorder",body("categoryOrder",categories,"groups",layout));
  }
  static boolean move(List<String>ids,String id,int delta){
    int index=ids.indexOf(id),next=index+delta;
    // For [a,b,c], moving b by +1 gives [a,c,b]. Moving b by +2 gives next=3, which is out of
    // range, so it returns false. The list is swapped in place.
    if(index<0||next<0||next>=ids.size())return false;
    Collections.swap(ids,index,next);return true;
  }
  Request reorderRole(String id,int delta){
    List<String>ids=new ArrayList<>();
    // Only editable, non-default roles take part, in highest-first order, so their relative order
    // is all that is sent.
    for(Map<?,?>role:ordered("roles"))if(!Boolean.TRUE.equals(role.get("isDefault"))&&editRole(role))ids.add(SendenInbox.string(role,"id"));
    return move(ids,id,delta)?new Request("PATCH",serverPath()+"/roles/reorder",body("roleIds",ids)):null;
  }
  /**
   * An empty id targets the roles collection itself.
   */
  Request role(String method,String id,Object data){return new Request(method,serverPath()+"/roles"+(id.isEmpty()?"":"/"+SendenInbox.part(id)),data);}
  Request assignment(String user,String role,boolean remove){
    return new Request(remove?"DELETE":"PUT",serverPath()+"/members/"+SendenInbox.part(user)+"/roles/"+SendenInbox.part(role),null);
  }
  Request kick(String user){return new Request("DELETE",serverPath()+"/members/"+SendenInbox.part(user),null);}
  /**
   * reason is omitted from the body when empty.
   */
  Request ban(String user,String reason){return new Request("POST",serverPath()+"/bans",reason.isEmpty()?body("userId",user):body("userId",user,"reason",reason));}
  Request bans(String cursor){return new Request("GET",serverPath()+"/bans"+(cursor.isEmpty()?"":"?cursor="+SendenInbox.part(cursor)),null);}
  Request unban(String user){return new Request("DELETE",serverPath()+"/bans/"+SendenInbox.part(user),null);}
  static Request overrides(boolean category,Map<?,?>room,String role,BigInteger allow,BigInteger deny){
    List<Map<?,?>>result=new ArrayList<>();
    // Replaces the room's full override set: other roles' entries are copied as they are.
    for(Map<?,?>other:SendenInbox.rows(room.get("overwrites")))if(!role.equals(other.get("roleId")))result.add(body("roleId",other.get("roleId"),"allow",other.get("allow"),"deny",other.get("deny")));
    // An all-zero allow and deny pair drops this role's entry instead of storing it.
    if(allow.signum()!=0||deny.signum()!=0)result.add(body("roleId",role,"allow",allow.toString(),"deny",deny.toString()));
    return new Request("PUT",roomPath(category,SendenInbox.string(room,"id"))+"/roles",body("overwrites",result));
  }

  boolean busy(){return busy;}
  /**
   * An IllegalArgumentException from the builder becomes a status message, and no request is sent.
   */
  Request build(Supplier<Request>builder){try{return builder.get();}catch(IllegalArgumentException invalid){inbox.status="Request unavailable. Invalid server data.";return null;}}
  void send(Supplier<Request>builder,java.util.function.Consumer<Object>done){send(builder,done,null);}
  private void send(Supplier<Request>builder,java.util.function.Consumer<Object>done,Runnable reconcile){
    // Only one request runs at a time, and none runs before detail is loaded.
    if(busy||detail.isEmpty())return;
    Request request=build(builder);if(request==null)return;
    long remaining=retryAt-System.nanoTime();
    // The wait is shown in whole seconds. 1.5 s remaining gives 1 + 1 = "2s".
    if(remaining>0){inbox.status="Rate limited. Try again in "+(1+remaining/1_000_000_000L)+"s.";return;}
    busy=true;String server=inbox.serverId;inbox.status="Loading…";
    // The three callbacks handle success and failure, and the last one always clears busy. The
    // server id is captured to detect a switch while the request is running.
    inbox.job(()->request.execute(session),response->{
      failures=0;if(server.equals(inbox.serverId))inbox.status="";
      // reconcile runs even after a server switch. The refresh and done steps below are skipped in
      // that case.
      if(reconcile!=null)reconcile.run();
      if(!server.equals(inbox.serverId))return;
      done.accept(response);
      // A mutating call without its own reconcile reloads admin data.
      if(reconcile==null&&!request.method.equals("GET"))inbox.refreshAdmin();
    },error->{
      SendenSession.StatusException http=error instanceof SendenSession.StatusException?(SendenSession.StatusException)error:null;
      // The icon-specific message depends on the POST method and the /icon path, which the icon
      // Request keeps even when execute is overridden.
      String message=request.method.equals("POST")&&request.path.endsWith("/icon")?"Icon upload failed. Choose an image up to 10 MB.":"Request failed. Try again.";
      // The backoff grows with consecutive 429s and applies even after a server switch. The delay
      // is rounded up to whole seconds: 1500 ms shows "2s".
      if(http!=null&&http.status==429){long delay=SendenInbox.retryDelayMillis(++failures,http.retryAfter);retryAt=System.nanoTime()+delay*1_000_000;message="Rate limited (429). Try again in "+((delay+999)/1000)+"s.";}
      if(!server.equals(inbox.serverId))return;
      // 403 or 404 means the loaded detail may be stale, so admin data is refreshed.
      if(http!=null&&(http.status==403||http.status==404)){message=http.status==403?"Access denied (403). Your permissions may have changed.":"No longer available (404).";inbox.refreshAdmin();}
      inbox.status=message;
    },()->busy=false);
  }
}
