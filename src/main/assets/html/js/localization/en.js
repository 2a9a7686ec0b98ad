{"title": "Innova 2.0"}
