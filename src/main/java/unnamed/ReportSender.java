/*
 * Reads a report request from a packet as five strings: server domain, servlet path, command, body
 * and a comma-separated tag list. It then sends the request through ConnectionThread. The tag list
 * is split, each rmsinfo tag is replaced by a colon-joined summary of RecordStorage values, and
 * other tags add nothing. The resulting text is appended to the body after a space, or placed
 * after _arg= to form the body.
 */
package unnamed;

public final class ReportSender {

   public static void send(PacketReader packet){
      String serverDomain = packet.readString();                  
      String servletPath = packet.readString();
      String command = packet.readString();
      String body = packet.readString();
      String tags = packet.readString();            
      if (tags != ""){
         String regtags = tags;         
          String tagString;
         if (regtags == null || regtags == ""){
            tagString = null;            
         }else{
            int j = 0;
            int i = regtags.indexOf(",");
            String tmptag = null;
            // Holds the split tags and grows by five slots whenever it is full.
            String regtagArray[] = new String[5];
            int tagIdx = 0;
            // With no comma, the whole string is one tag.
            if (i == -1) {
               regtagArray[0] = regtags;
               tagIdx=1;
            } else {
                // Example: for "a,rmsinfo" (length 9), the first pass takes "a" from 0 to 1 and
                // sets j to 2. No comma follows, so i becomes 9 and "rmsinfo" is taken. j then
                // becomes 10, past the length, which ends the loop.
                while (i != -1) {
                    tmptag = regtags.substring(j, i);
                    if (tagIdx >= regtagArray.length) {
                            String arr[] = new String[tagIdx + 5];
                            System.arraycopy(regtagArray, 0, arr, 0, tagIdx);
                            regtagArray = arr;
                    }
                    regtagArray[tagIdx++] = tmptag;
                    j = i + 1;
                    if (j > regtags.length()) {
                        i = -1;
                    } else {
                        i = regtags.indexOf(",", j);
                        if (i == -1) {
                            i = regtags.length();
                        }
                    }
                }
            }
            int arrLen = tagIdx;
            if (arrLen != 0) {
                regtags = "";
                for (int k = 0; k < arrLen; k++) {
                    // Only rmsinfo tags produce output; two of them give two summaries joined by a
                    // space.
                    if (regtagArray[k].equals("rmsinfo")) {
                        if (regtags != "") {
                                regtags += " ";
                        }
                        StringBuffer rmsBuffer = new StringBuffer();
                        // The summary is source version, source count, cache level, image version
                        // and image entry count, joined by colons.
                        rmsBuffer.append(RecordStorage.getSrcVersion()).append(":").
                           append(RecordStorage.getSrcCount()).append(":").
                           append(RecordStorage.loadCacheLevel()).append(":").
                           append(RecordStorage.getImgVersion()).append(":").
                           append(RecordStorage.getImageEntryCount());                        
                        regtags += rmsBuffer.toString();
                    }
                }
                tagString = regtags;
            } else {
                tagString = null;
            }
         }
         tags = tagString;
      }
      if (tags != null){
         if (body != ""){
            body += " ";
            body += tags;
         }else{
            body = "_arg=";
            body += tags;
         }
      }
      // Domain and path are set before connect, so the request goes to the server named in the
      // packet.
      ConnectionThread.setServerDomain(serverDomain);
      ConnectionThread.setServletPath(servletPath);            
      ConnectionThread.getInstance().connect(command, body, false);
    }
}
