var startRecording = function (args) {
    var $ = window.jQuery;
    if (window.wildfireRecorder) {
        return;
    }
    window.wildfireRecorder = {};
    var recorded = window.wildfireRecorder;
    var record = function (el, event) {
        var tag = el.tagName.toLowerCase();
        var entry = {tag: tag, index: $(tag).index(el), event: event, timeStamp: new Date().getTime()};
        var type = (el.type || '').toLowerCase();
        if (el.name) {
            entry.name = el.name;
        } else if (el.id) {
            entry.id = el.id;
        }
        if (type === 'checkbox' || type === 'radio') {
            entry.checked = el.checked;
        } else if (event === 'change') {
            entry.value = $(el).val();
        }
        recorded[event + ' ' + tag + ' ' + (entry.name || entry.id || entry.index)] = entry;
        Android.userInputRecorded(JSON.stringify(recorded));
    };
    $(document).on('change', 'input, select, textarea', function () {
        record(this, 'change');
    });
    $(document).on('click', 'button, input[type="submit"], input[type="button"], input[type="image"]', function () {
        record(this, 'click');
    });
    $(document).on('submit', 'form', function () {
        record(this, 'submit');
    });
};
