var loaded = function () {
    Android.jQueryLoaded();
};
if (window.jQuery) {
    loaded();
} else {
    var script = document.createElement('script');
    script.type = 'text/javascript';
    script.src = 'https://ajax.googleapis.com/ajax/libs/jquery/1.7.1/jquery.min.js';
    script.onload = loaded;
    (document.head || document.getElementsByTagName('head')[0] || document.documentElement).appendChild(script);
}
