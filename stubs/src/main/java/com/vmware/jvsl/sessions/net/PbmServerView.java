/* Stand-in for the session library's view of the storage-policy service. */
package com.vmware.jvsl.sessions.net;

import com.vmware.vim.binding.pbm.profile.ProfileManager;

public interface PbmServerView extends ServerView<PbmConnectionContext> {
   ProfileManager getPbmProfileManager();
}
