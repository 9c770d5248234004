/* Stand-in for the role animation index. */
var roleInfo = [{ "id": 1, "name": "hero" }];
