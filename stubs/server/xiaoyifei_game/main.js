/* Stand-in for the game's code: shows its channel and roles, and offers the native calls. */
gmx.start(function () {
    document.getElementById("state").textContent = "channel " + GameNative.channel() + ", roles " + roleInfo.length;
});
function onShareResult(ok) { document.getElementById("state").textContent = "shared: " + ok; }
