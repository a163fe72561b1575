/* Test script include (stands in for one the instance supplies): the names Prefix-1 .. Prefix-Count, as objects. */
(function () {
    var names = [];
    for (var i = 1; i <= parseInt(parameters.Count); i++) {
        names.push({name: parameters.Prefix + "-" + i});
    }
    return names;
})();
