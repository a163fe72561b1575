/* Test script include (stands in for one the instance supplies): the list Prefix-1 .. Prefix-Count. */
(function () {
    var names = [];
    for (var i = 1; i <= parseInt(parameters.Count); i++) {
        names.push(parameters.Prefix + "-" + i);
    }
    return names;
})();
