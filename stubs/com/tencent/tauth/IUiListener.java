/* Stand-in for the QQ open SDK's share listener (the SDK is served by no registry). */
package com.tencent.tauth;

public interface IUiListener {
}
