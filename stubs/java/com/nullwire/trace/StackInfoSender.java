// Stand-in for the nullwire trace library's sender interface: receives the traces saved by earlier runs.
package com.nullwire.trace;

import java.util.Collection;

public interface StackInfoSender {
    void submitStackInfos(Collection<StackInfo> stackInfos, String packageName);
}
