var genericCaptive = function (args) {
    var $ = window.jQuery;
    var describe = function (el) {
        return ((el.name || '') + ' ' + (el.id || '') + ' ' + (el.getAttribute('placeholder') || '')).toLowerCase();
    };
    var fill = function (el, value) {
        if (value && $(el).val() === '') {
            $(el).val(value).trigger('input').trigger('change');
        }
    };
    $('input, textarea').each(function () {
        var type = (this.type || 'text').toLowerCase();
        var text = describe(this);
        if (type === 'password' || type === 'hidden' || type === 'checkbox' || type === 'radio' || type === 'submit' || type === 'button' || type === 'image') {
            return;
        }
        if (/otp|passcode|verification/.test(text)) {
            fill(this, args.OTP);
        } else if (type === 'email' || /mail/.test(text)) {
            fill(this, args.EMAIL);
        } else if (/country|isd/.test(text)) {
            fill(this, args.COUNTRY_CODE);
        } else if (type === 'tel' || /mobile|phone|msisdn|contact/.test(text)) {
            fill(this, args.PHONE_NUMBER);
        } else if (/name/.test(text) && !/user|login/.test(text)) {
            fill(this, $.trim(args.FULL_NAME || ''));
        }
    });
};
