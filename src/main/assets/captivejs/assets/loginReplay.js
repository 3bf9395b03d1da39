var replay = function (json) {
    var $ = window.jQuery;
    var steps = JSON.parse(json);
    var find = function (step) {
        var all = $(step.tag);
        var match = all.filter(function () {
            return (step.name && this.name === step.name) || (step.id && this.id === step.id);
        });
        if (match.length === 0 && !step.name && !step.id) {
            match = all.eq(step.index);
        }
        return match.first();
    };
    for (var i = 0; i < steps.length; i++) {
        var step = steps[i];
        var el = find(step);
        if (el.length === 0) {
            continue;
        }
        if (step.event === 'change') {
            if (step.checked !== undefined) {
                el.prop('checked', step.checked);
            } else {
                el.val(step.value);
            }
            el.trigger('input').trigger('change');
        } else if (step.event === 'click') {
            el[0].click();
            break;
        } else if (step.event === 'submit') {
            el.submit();
            break;
        }
    }
};
